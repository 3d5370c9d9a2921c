/*
 * Maps readings to and from two SQLite tables, heartrate and temperature, and also writes rows to
 * a summary table. Each row is tagged by user and by a session start marker (timestamp_percorso).
 * Insert methods build a ContentValues row and return the new row id or -1. Read methods run
 * parameterised raw queries and copy each cursor row into HeartRate or Temperature objects.
 * Reading rows keep the time twice: as epoch milliseconds in timestamplong, and as "yyyy-MM-dd
 * HH:mm:ss" text in the device's default locale and time zone.
 */
package org.belrovan.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class SQLQueryExecutor {
    /**
     * Rebuilt by every insert, so a single executor must not insert from two threads at once.
     */
    private ContentValues values;



    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 on failure, such as when the
     * heartrate table has been dropped; a null db logs a message and also returns -1.
     */
    public long insertHeartBeat(SQLiteDatabase db, int heart, long time,String startpercorso,String usr) {
        if(db != null) {
            values = new ContentValues();
            values.put("pulse", heart);
            // Text time is for display and milliseconds are for sorting; both come from the same
            // time value.
            values.put("timestamp", getDateTime(time));
            values.put("timestamplong", time);
            // The column is declared LONG, which gives it NUMERIC affinity in SQLite, so numeric
            // marker text is stored as a number.
            values.put("timestamp_percorso",startpercorso);
            values.put("usr",usr);
            return db.insert("heartrate", null, values);
        }
        else{
            Log.i("INFO "," DB is null");
            return -1;
        }
    }

    /**
     * Same row shape as insertHeartBeat, with heat in place of pulse; a null db returns -1 without
     * logging.
     */
    public long insertTemperature(SQLiteDatabase db,double temperature,long time,String startpercorso,String usr)
    {
        if(db != null) {
            values = new ContentValues();
            values.put("heat", temperature);
            values.put("timestamp", getDateTime(time));
            values.put("timestamplong",time);
            values.put("timestamp_percorso",startpercorso);
            values.put("usr",usr);
            return db.insert("temperature", null, values);
        }
        else{
            return -1;
        }
    }

    public long insertSummary(SQLiteDatabase db,String usr,String activity,int maxhr, int minhr,float avghr, int steps,float speedmax,float speedavg,double tempmax,double tempmin,double tempavg,double calorie,double totdistance,double ritmomedio, double maxalt,double minalt,double ascesa,double discesa,String dateavvio,long durata,long timestampLong)
    {
        if(db != null) {
            values = new ContentValues();
            values.put("timestamp",getDateTime(timestampLong));
            values.put("timestamplong",timestampLong);
            values.put("timestamp_percorso",FeedReaderDbHelper.LONG_PERC_START);
            values.put("usr",usr);
            values.put("activity",activity);
            values.put("maxhr",maxhr);
            values.put("minhr",minhr);
            values.put("avghr",avghr);
            values.put("steps",steps);
            values.put("maxspeed",speedmax);
            values.put("avgspeed",speedavg);
            values.put("maxtemp",tempmax);
            values.put("mintemp",tempmin);
            values.put("avgtemp",tempavg);
            values.put("calorie",calorie);
            values.put("totdistance",totdistance);
            values.put("ritmo",ritmomedio);
            values.put("maxalt",maxalt);
            values.put("minalt",minalt);
            values.put("ascesa",ascesa);
            values.put("discesa",discesa);
            values.put("durata",durata);
            // inviato is set to "yes" on every summary insert.
            values.put("inviato","yes");
            // ContentValues keeps one value per key, so dateavvio is the timestamp_percorso that
            // the summary row stores.
            values.put("timestamp_percorso",dateavvio);
            return db.insert("summary", null, values);
        }
        else{
            return -1;
        }

    }



    public ArrayList<HeartRate> getAllHearts(SQLiteDatabase db,String usr) {
        ArrayList<HeartRate> heartrates = new ArrayList<HeartRate>();

        // Rows come back oldest first by epoch milliseconds; a user with no rows gives an empty
        // list.
        String selectQuery = "SELECT  * FROM heartrate WHERE usr = ? ORDER BY timestamplong ASC";


        // String.valueOf turns a null usr into the text "null", and the query then matches only
        // rows stored with that text.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(usr)});

        // loop through all rows and adding them to arraylist
        if (cursor.moveToFirst()) {
            do {
                HeartRate heart = new HeartRate();
                // Columns are looked up by name, so these names must match the ones createTables
                // declares.
                heart.setId((cursor.getInt(cursor.getColumnIndex("id"))));
                heart.setpulse(cursor.getInt(cursor.getColumnIndex("pulse")));
                heart.setdate(cursor.getString(cursor.getColumnIndex("timestamp")));
                heart.setTimestamp_start_percorso(cursor.getString(cursor.getColumnIndex("timestamp_percorso")));
                heart.setdatelong(cursor.getLong(cursor.getColumnIndex("timestamplong")));
                heartrates.add(heart);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return heartrates;
    }

    public ArrayList<String> getStartsPercorsi(SQLiteDatabase db,String usr)
    {
        ArrayList<String> starts=new ArrayList<String>();

        // Markers come only from heartrate rows, so a session that recorded only temperature is
        // not listed. Rows with a NULL or 0 marker are excluded, and DISTINCT keeps each marker
        // once, in no stated order.
        String query="SELECT DISTINCT timestamp_percorso FROM heartrate WHERE usr = ? AND timestamp_percorso <> 0";
        Log.i("INFO "," QUERY "+query);
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(usr)});

        // loop through all rows and adding them to arraylist
        if (cursor.moveToFirst()) {
            do {
                String tmp=cursor.getString(0);
                if(tmp != null) {
                    starts.add(tmp);
                }
            } while(cursor.moveToNext());
        }

        cursor.close();
        //noi peschiamo una lista di stringhe e non una lista di heartrate completi.
        return starts;
    }

    public ArrayList<Temperature> getAllTemps(SQLiteDatabase db,String usr) {
        ArrayList<Temperature> temps = new ArrayList<Temperature>();
        // There is no ORDER BY here, so rows come back in the order SQLite chooses.
        String selectQuery = "SELECT  * FROM temperature WHERE usr = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(usr)});

        // loop through all rows and adding them to arraylist
        if (cursor.moveToFirst()) {
            do {
                Temperature temp = new Temperature();
                temp.setId((cursor.getInt(cursor.getColumnIndex("id"))));
                // heat is read back as a float, so a double written by insertTemperature returns
                // as the nearest float value.
                temp.setheat(cursor.getFloat(cursor.getColumnIndex("heat")));
                temp.setdate(cursor.getString(cursor.getColumnIndex("timestamp")));
                temp.setTimestamp_start_percorso(cursor.getString(cursor.getColumnIndex("timestamp_percorso")));
                temp.setdatelong(cursor.getLong(cursor.getColumnIndex("timestamplong")));
                temps.add(temp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return temps;
    }

    // MI PORTO IL PERCORSO DI BATTITI
    public ArrayList<HeartRate> getPercorsoHeartrate(SQLiteDatabase db,String percorsofiltro,String usr)
    {
        ArrayList<HeartRate> listaheart = new ArrayList<HeartRate>();
        // Both the session marker and the user must match; a null percorsofiltro becomes the text
        // "null" through String.valueOf.
        String query = "SELECT * FROM heartrate WHERE timestamp_percorso = ? AND usr = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(percorsofiltro), String.valueOf(usr)});


        if (cursor.moveToFirst()) {

            do {
                HeartRate heartrate = new HeartRate();
                heartrate.setId((cursor.getInt(cursor.getColumnIndex("id"))));
                heartrate.setpulse(cursor.getInt(cursor.getColumnIndex("pulse")));
                heartrate.setdate(cursor.getString(cursor.getColumnIndex("timestamp")));
                heartrate.setTimestamp_start_percorso(cursor.getString(cursor.getColumnIndex("timestamp_percorso")));
                heartrate.setdatelong(cursor.getLong(cursor.getColumnIndex("timestamplong")));
                listaheart.add(heartrate);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listaheart;

    }

    // MI PORTO IL PERCORSO DI TEMPERATURE
    public ArrayList<Temperature> getPercorsoTemperature(SQLiteDatabase db,String percorsofiltro,String usr)
    {
        ArrayList<Temperature> listatemp = new ArrayList<Temperature>();
        String query = "SELECT * FROM temperature WHERE timestamp_percorso = ? AND usr = ?";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(percorsofiltro), String.valueOf(usr)});


        if (cursor.moveToFirst()) {

            do {
                Temperature temp = new Temperature();
                temp.setId((cursor.getInt(cursor.getColumnIndex("id"))));
                temp.setheat(cursor.getFloat(cursor.getColumnIndex("heat")));
                temp.setdate(cursor.getString(cursor.getColumnIndex("timestamp")));
                temp.setTimestamp_start_percorso(cursor.getString(cursor.getColumnIndex("timestamp_percorso")));
                temp.setdatelong(cursor.getLong(cursor.getColumnIndex("timestamplong")));
                listatemp.add(temp);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return listatemp;

    }

    /**
     * IF NOT EXISTS makes repeated calls harmless and keeps existing rows. The declared types set
     * SQLite affinities: INT gives integer, FLOAT gives real, and LONG and DATETIME give numeric.
     * The formatted date text is not a number, so it stays text.
     */
    public void createTables(SQLiteDatabase db)
    {
        //CREO TABELLE

        String CREATE_TABLE_HEARTRATE = "CREATE TABLE IF NOT EXISTS "
                + "heartrate" + "(" + "id"
                + " INTEGER PRIMARY KEY" + "," + "timestamp"
                + " DATETIME" + "," + "pulse"
                + " INT" + "," + "timestamp_percorso"
                + " LONG" + "," + "timestamplong" + " LONG"
                + "," +  "usr" +" TEXT" +")";

        db.execSQL(CREATE_TABLE_HEARTRATE);

        String CREATE_TABLE_TEMPERATURE = "CREATE TABLE IF NOT EXISTS "
                + "temperature" + "(" + "id"
                + " INTEGER PRIMARY KEY" + "," + "timestamp"
                + " DATETIME" + "," + "heat"
                + " FLOAT" + "," + "timestamp_percorso"
                + " LONG" + "," + "timestamplong" + " LONG"
                + "," +  "usr" +" TEXT" +")";


        db.execSQL(CREATE_TABLE_TEMPERATURE);

    }


    /**
     * Uses a new SimpleDateFormat on each call, so no formatter is shared between threads; a
     * timestamp of -1 formats as the instant one millisecond before the epoch.
     */
    private String getDateTime(long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        Date date = new Date(timestamp);
        return dateFormat.format(date);
    }


    private Date getDatefromLong(long timestamp)
    {
        return new Date(timestamp);
    }

    private String getStringfromDate(Date date)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        return dateFormat.format(date);
    }

    /**
     * Drops the heartrate and temperature tables with every user's rows; the summary table is not
     * touched.
     */
    public void emptyall(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS heartrate");
        db.execSQL("DROP TABLE IF EXISTS temperature");

    }


}
