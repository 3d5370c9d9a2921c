/*
 * Holds the table and column names that the SQLite helper uses to build the heart-rate,
 * temperature and summary tables. The outer class cannot be instantiated and only exposes
 * constants through FeedEntry.
 */
package org.belrovan.android.database;

import android.provider.BaseColumns;

/**
 * Definisce i nomi delle tabelle e delle colonne del database SQLite locale.
 */

public final class FeedReaderContract {
    // To prevent someone from accidentally instantiating the contract class,
    // give it an empty private constructor.
    private FeedReaderContract() {
    }

    /* Inner class that definisce il contenuto della table */
    public static class FeedEntry implements BaseColumns {
        /**
         * Heart-rate table. KEY_ID, KEY_CREATED_AT, KEY_PERCORSO_START, KEY_CREATED_LONG and
         * KEY_USERNAME are reused by the helper as columns of all three tables.
         */
        public static final String TABLE_HEART = "heartrate";
        /**
         * The tables key on this "id" column rather than on the "_id" column name that
         * BaseColumns._ID provides.
         */
        public static final String KEY_ID = "id";
        public static final String KEY_CREATED_AT = "timestamp";
        public static final String KEY_PULSE = "pulse";
        public static final String KEY_PERCORSO_START = "timestamp_percorso";
        public static final String KEY_CREATED_LONG = "timestamplong";

        /**
         * Temperature table: the shared columns plus KEY_TEMP for the reading itself.
         */
        public static final String TABLE_TEMP = "temperature";
        public static final String KEY_TEMP = "heat";

        public static final String KEY_USERNAME = "usr";

        /**
         * Summary table columns: heart-rate, speed, temperature and altitude aggregates, steps,
         * calories, distance, pace, climb and descent, duration, and the KEY_INVIATO integer.
         */
        public static final String TABLE_SUMMARY = "summary";
        public static final String KEY_ACTIVITY = "activity";
        public static final String KEY_MAXHEART = "maxhr";
        public static final String KEY_MINHEART = "minhr";
        public static final String KEY_AVGHEART = "avghr";
        public static final String KEY_STEPS = "steps";
        public static final String KEY_MAXSPEED = "maxspeed";
        public static final String KEY_AVGSPEED = "avgspeed";
        public static final String KEY_MAXTEMP = "maxtemp";
        public static final String KEY_MINTEMP = "mintemp";
        public static final String KEY_AVGTEMP = "avgtemp";
        public static final String KEY_CALORIE = "calorie";
        public static final String KEY_TOTDISTANCE = "totdistance";
        public static final String KEY_RITMO = "ritmo";
        public static final String KEY_MAXALT = "maxalt";
        public static final String KEY_MINALT = "minalt";
        public static final String KEY_DISCESA = "discesa";
        public static final String KEY_ASCESA = "ascesa";
        public static final String KEY_DURATA = "durata";
        public static final String KEY_INVIATO = "inviato";
    }
}
