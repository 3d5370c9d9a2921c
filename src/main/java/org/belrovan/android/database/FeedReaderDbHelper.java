/*
 * Creates and versions the local SQLite database holding heart-rate samples, temperature samples
 * and summaries, using the names from FeedReaderContract. SQLiteOpenHelper calls onCreate the
 * first time the database file is opened. It calls onUpgrade or onDowngrade when DATABASE_VERSION
 * differs from the version stored in the file. Both version paths drop all three tables and
 * rebuild them empty, so any version change discards every stored row.
 */
package org.belrovan.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper per SQLite che permette di creare le tabelle necessarie per il salvataggio dei
 * metadati di percorso e allenamento.
 */
public class FeedReaderDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    /**
     * The file lives in the app's private database directory; changing this name opens a new,
     * empty database and leaves the old file untouched.
     */
    public static final String DATABASE_NAME = "FeedReader.db";
    public static String LONG_PERC_START;

    public FeedReaderDbHelper(Context context) {
        // A null cursor factory selects the framework's default cursor. The database itself is
        // only opened on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs the three CREATE statements in order. Each uses IF NOT EXISTS, so a table that
        // already exists does not make the call throw.
        db.execSQL(CREATE_TABLE_HEART);
        db.execSQL(CREATE_TABLE_TEMP);
        db.execSQL(CREATE_TABLE_SUMMARY);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discards the data and starts over
        db.execSQL(DELETE_TABLE_HEART);
        // The drops use IF EXISTS, so the upgrade still succeeds when a table is absent; onCreate
        // then rebuilds all three tables empty.
        db.execSQL(DELETE_TABLE_TEMP);
        db.execSQL(DELETE_TABLE_SUMMARY);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reuses the drop-and-recreate path. Without this override, SQLiteOpenHelper's default
        // onDowngrade throws, and opening a newer database file would fail.
        onUpgrade(db, oldVersion, newVersion);
    }



    // Table Create Statements
    private static final String CREATE_TABLE_HEART = "CREATE TABLE IF NOT EXISTS "
            + FeedReaderContract.FeedEntry.TABLE_HEART + "("
            + FeedReaderContract.FeedEntry.KEY_ID + " INTEGER PRIMARY KEY,"
            + FeedReaderContract.FeedEntry.KEY_CREATED_AT + " DATETIME,"
            + FeedReaderContract.FeedEntry.KEY_PULSE + " INT,"
            + FeedReaderContract.FeedEntry.KEY_PERCORSO_START + " LONG,"
            + FeedReaderContract.FeedEntry.KEY_CREATED_LONG + " LONG,"
            + FeedReaderContract.FeedEntry.KEY_USERNAME + " TEXT"
            + ")";

    /**
     * SQLite assigns column affinity from the declared type name. INT gives INTEGER, FLOAT and
     * DOUBLE give REAL, and TEXT gives TEXT. LONG and DATETIME match no rule and get NUMERIC, so
     * text that looks like a number is stored as a number.
     */
    private static final String CREATE_TABLE_TEMP = "CREATE TABLE IF NOT EXISTS "
            + FeedReaderContract.FeedEntry.TABLE_TEMP + "("
            + FeedReaderContract.FeedEntry.KEY_ID + " INTEGER PRIMARY KEY,"
            + FeedReaderContract.FeedEntry.KEY_CREATED_AT + " DATETIME,"
            + FeedReaderContract.FeedEntry.KEY_TEMP + " FLOAT,"
            + FeedReaderContract.FeedEntry.KEY_PERCORSO_START + " LONG,"
            + FeedReaderContract.FeedEntry.KEY_CREATED_LONG + " LONG,"
            + FeedReaderContract.FeedEntry.KEY_USERNAME + " TEXT"
            + ")";

    /**
     * Unlike the two sample tables, this one declares KEY_USERNAME and KEY_PERCORSO_START as
     * STRING, which gets NUMERIC affinity. A stored value such as "12345" is therefore kept as the
     * integer 12345.
     */
    private static final String CREATE_TABLE_SUMMARY = "CREATE TABLE IF NOT EXISTS "
            + FeedReaderContract.FeedEntry.TABLE_SUMMARY + "("
            + FeedReaderContract.FeedEntry.KEY_ID + " INTEGER PRIMARY KEY,"
            + FeedReaderContract.FeedEntry.KEY_USERNAME + " STRING,"
            + FeedReaderContract.FeedEntry.KEY_ACTIVITY + " STRING,"
            + FeedReaderContract.FeedEntry.KEY_MAXHEART + " INT,"
            + FeedReaderContract.FeedEntry.KEY_MINHEART + " INT,"
            + FeedReaderContract.FeedEntry.KEY_AVGHEART + " INT,"
            + FeedReaderContract.FeedEntry.KEY_STEPS + " INT,"
            + FeedReaderContract.FeedEntry.KEY_MAXSPEED + " FLOAT,"
            + FeedReaderContract.FeedEntry.KEY_AVGSPEED + " FLOAT,"
            + FeedReaderContract.FeedEntry.KEY_MAXTEMP + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_MINTEMP + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_AVGTEMP + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_CALORIE + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_TOTDISTANCE + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_RITMO + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_MAXALT + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_MINALT + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_DISCESA + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_ASCESA + " DOUBLE,"
            + FeedReaderContract.FeedEntry.KEY_CREATED_AT + " DATETIME,"
            + FeedReaderContract.FeedEntry.KEY_CREATED_LONG + " LONG,"
            + FeedReaderContract.FeedEntry.KEY_DURATA + " LONG,"
            + FeedReaderContract.FeedEntry.KEY_INVIATO + " INT,"
            + FeedReaderContract.FeedEntry.KEY_PERCORSO_START + " STRING"
            + ")";

    /**
     * These drop statements are used only by onUpgrade, and through it by onDowngrade.
     */
    private static final String DELETE_TABLE_HEART = "DROP TABLE IF EXISTS "
            + FeedReaderContract.FeedEntry.TABLE_HEART;
    private static final String DELETE_TABLE_TEMP = "DROP TABLE IF EXISTS "
            + FeedReaderContract.FeedEntry.TABLE_TEMP;
    private static final String DELETE_TABLE_SUMMARY = "DROP TABLE IF EXISTS "
            + FeedReaderContract.FeedEntry.TABLE_SUMMARY;


}
