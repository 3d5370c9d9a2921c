/*
 * Runs database work that arrives as intents, on the JobIntentService worker thread. Callers queue
 * an intent through enqueueWork with an "action" extra, and onHandleWork dispatches on that extra
 * to a fresh SQLQueryExecutor working on the shared HomeActivity.myDatabase. Read actions send
 * their results back as LocalBroadcastManager broadcasts, using the action constants below. Most
 * branches scope rows by the username stored in the "lightbringer2Prefs" shared preferences, but
 * "insertsummary" takes the user from the intent. Work that arrives while the shared database is
 * null or closed is dropped without any broadcast, so a receiver waiting for a reply gets nothing.
 */
package org.belrovan.android.database;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

import org.belrovan.android.home.HomeActivity;

//qui ricevo e mando intent e li gestisco.

public class IntentServiceDB extends JobIntentService {

    /**
     * Broadcast actions for the results; a receiver must register for the exact string to get the
     * matching reply.
     */
    public final static String DATABASE_HEARTRATE_AVAILABLE = "org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_HEARTRATE_AVAILABLE";
    public final static String DATABASE_TEMPERATURE_AVAILABLE = "org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_TEMPERATURE_AVAILABLE";
    public final static String DATABASE_PARTIAL_BOTHRATE_AVAILABLE = "org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_BOTHRATE_AVAILABLE";
    public final static String DATABASE_PARTIAL_HEARTRATE_AVAILABLE = "org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_HEARTRATE_AVAILABLE";
    public final static String DATABASE_PARTIAL_TEMPERATURE_AVAILABLE = "org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_PARTIAL_TEMPERATURE_AVAILABLE";
    public final static String DATABASE_START_SERVICES = "org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_START_SERVICES";
    public final static String DATABASE_BOTHRATE_AVAILABLE ="org.belrovan_20.org.belrovan.org.belrovan.android.services.intentservice.DATABASE_BOTHRATE_AVAILABLE";
    /**
     * Job id passed on every enqueue; JobIntentService expects the same id for all work queued to
     * this class.
     */
    private static int JOB_ID = 2000;
    /**
     * Replaced on each onHandleWork call, so no executor state carries over between jobs.
     */
    private SQLQueryExecutor sqlExecutor;


    /**
     * Entry point for callers: the intent is queued and later handed to onHandleWork on a
     * background thread, one job at a time.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, IntentServiceDB.class, JOB_ID, work);
    }


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        sqlExecutor = new SQLQueryExecutor();


        // The action extra picks the branch and must be set, because switching on a null String
        // throws NullPointerException. startperc is the session start marker; it is null when the
        // extra is absent, and the insert branches then store it as NULL.
        String action=intent.getStringExtra("action");
        String startperc=intent.getStringExtra("startperc");
        // Every branch needs the database that HomeActivity opened; when it is null or closed, the
        // request is skipped silently.
        if(HomeActivity.myDatabase != null && HomeActivity.myDatabase.isOpen()) //controllo del db
        {
            switch (action) {
                case "create":
                    Log.d("CREATE_DB","I received 'create' command");
                    // Creates only the heartrate and temperature tables; after "empty" has dropped
                    // them, this must run again before any insert can succeed.
                    sqlExecutor.createTables(HomeActivity.myDatabase);
                    break;
                //se voglio inserire nella tabella del battito
                case "insertheart":
                    // -1 marks a missing pulse, and then no row is written; a missing timestamp
                    // also defaults to -1 and is stored as is.
                    int imagevalheart = intent.getIntExtra("valueheart", -1);
                    if (imagevalheart != -1) {
                        long time = intent.getLongExtra("timestamp", -1);
                        sqlExecutor.insertHeartBeat(HomeActivity.myDatabase, imagevalheart, time,startperc,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username", ""));
                    }
                    break;


                //se voglio inserire nella tabella della temperatura
                case "insertheat":
                    // -255 marks a missing temperature: valuetemp 36.5 inserts a row, while an
                    // absent extra skips the insert.
                    double datatemp = intent.getDoubleExtra("valuetemp", -255);
                    if (datatemp != -255) {
                        long time = intent.getLongExtra("timestamp", -1);
                        sqlExecutor.insertTemperature(HomeActivity.myDatabase, datatemp, time,startperc,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    }
                    break;

                // Each value is inserted on its own: with valueheart 72 and no valuetemp, only the
                // heartrate row is written. When both are present, the two rows share the same
                // timestamp and session marker.
                case "insertboth":
                    int imagevalheart1 = intent.getIntExtra("valueheart", -1);
                    double datatemp2 = intent.getDoubleExtra("valuetemp", -255);
                    if (imagevalheart1 != -1) {
                        long time = intent.getLongExtra("timestamp", -1);
                        sqlExecutor.insertHeartBeat(HomeActivity.myDatabase, imagevalheart1, time,startperc,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    }
                    if (datatemp2 != -255) {
                        long time = intent.getLongExtra("timestamp", -1);
                        sqlExecutor.insertTemperature(HomeActivity.myDatabase, datatemp2, time,startperc,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    }
                    break;

                //se richiedo la mandata di tutti i battiti , richiamo questo case
                case "getheart":
                    // Sends every heartrate row of the current user, together with the distinct
                    // session start markers, which are read from the heartrate table only.
                    broadcastdataheart(sqlExecutor.getAllHearts(HomeActivity.myDatabase,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username","")),sqlExecutor.getStartsPercorsi(HomeActivity.myDatabase,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username","")));
                    break;

                //se richiedo la mandata di tutti i dati della temperatura
                case "gettemp":
                    // Temperature rows come back in whatever order SQLite returns, unlike the
                    // heart query, which sorts by timestamplong.
                    ArrayList<Temperature> tmp = sqlExecutor.getAllTemps(HomeActivity.myDatabase,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    //broadcastta anche la delimitazione di ogni percorso per permettere il disegno del grafico multisessione univoco
                    ArrayList<String> starts= sqlExecutor.getStartsPercorsi(HomeActivity.myDatabase,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    Log.v("decision","temp"+tmp);
                    broadcastdatatemp(tmp,starts);
                    break;
                //se voglio la mandata di un percorso della sessione di heartrate
                case "getheartpartial":
                    // Filters one session by the startperc extra; the user comes from shared
                    // preferences as in the full-history reads.
                    broadcastpartialdataheart(sqlExecutor.getPercorsoHeartrate(HomeActivity.myDatabase,startperc,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username","")));
                    break;
                //se voglio la mandata della sessione di temp
                case "gettemppartial":
                    ArrayList<Temperature> tmp1 = sqlExecutor.getPercorsoTemperature(HomeActivity.myDatabase,startperc,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    Log.v("decision","temp"+tmp1);
                    broadcastpartialdatatemp(tmp1);
                    break;
                //get startservices
                case "getstartservice":
                    Log.i("INFO ", " FETCHING START SERVICES");
                    // Only the session markers are sent, for receivers that list sessions without
                    // loading any readings.
                    ArrayList<String> starts1 = sqlExecutor.getStartsPercorsi(HomeActivity.myDatabase,getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username",""));
                    broadcaststartsservice(starts1);
                    break;
                case "insertsummary":
                    // Unlike the other branches, the user comes from the intent's username extra.
                    // Numeric extras default to 0, so a missing value is stored as 0, while a
                    // missing timestamp becomes -1.
                    String activity = intent.getStringExtra("attivita");
                    String usr =intent.getStringExtra("username");
                    int maxhr = intent.getIntExtra("hrtmax", 0);
                    int minhr = intent.getIntExtra("hrtmin", 0);
                    float avghr = intent.getFloatExtra("hrtavg", 0);
                    int steps = intent.getIntExtra("step", 0);
                    float maxspeed = intent.getFloatExtra("speedmax", 0);
                    float avgspeed = intent.getFloatExtra("speedavg", 0);
                    double maxtemp = intent.getDoubleExtra("tempmax", 0);
                    double mintemp = intent.getDoubleExtra("tempmin", 0);
                    double avgtemp = intent.getDoubleExtra("tempavg", 0);
                    double calorie = intent.getDoubleExtra("calorie", 0);
                    double totdistanza = intent.getDoubleExtra("distanza", 0);
                    double ritmomedio = intent.getDoubleExtra("ritmomedio", 0);
                    double maxalt = intent.getDoubleExtra("altmax", 0);
                    double minalt = intent.getDoubleExtra("altmin", 0);
                    double ascesa = intent.getDoubleExtra("ascesa", 0);
                    double discesa = intent.getDoubleExtra("discesa", 0);
                    String dateavvio = intent.getStringExtra("oraavvio");
                    long durata = intent.getLongExtra("durata", 0);
                    long timestamp = intent.getLongExtra("timestamp", -1);
                    // The raw heartrate and temperature rows stay: the history graphs list the
                    // past sessions from them.
                    sqlExecutor.insertSummary(HomeActivity.myDatabase,usr,activity,maxhr,minhr,avghr,steps,maxspeed,avgspeed,maxtemp,mintemp,avgtemp,calorie,totdistanza,ritmomedio,maxalt,minalt,ascesa,discesa,dateavvio,durata,timestamp);
                    break;
                case "empty":
                    // Drops both reading tables, which removes every user's readings, not just the
                    // current user's; "create" must run again before the next insert.
                    sqlExecutor.emptyall(HomeActivity.myDatabase);
                    Log.v("database","emptied db");
                    break;
            }
        }
    }




    //costruisco il mio intent info specifiche "broadcast di risultati di operazioni"
    public void broadcastdataheart(ArrayList<HeartRate> dataheart,ArrayList<String> starts)
    {
        // Full-history results: the list is put as a Serializable extra under "heartrate", and the
        // session markers under "start", so receivers must read each with the matching getter.
        Intent intent = new Intent(DATABASE_HEARTRATE_AVAILABLE);
        intent.putExtra("heartrate",dataheart);
        intent.putStringArrayListExtra("start", starts);
        // Local broadcasts are delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void broadcastdatatemp(ArrayList<Temperature> datatemp,ArrayList<String> starts)
    {
        Intent intent = new Intent(DATABASE_TEMPERATURE_AVAILABLE);
        intent.putExtra("temperature",datatemp);
        intent.putStringArrayListExtra("start",starts);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void broadcastpartialdatatemp(ArrayList<Temperature> datatemp)
    {
        Intent intent = new Intent(DATABASE_PARTIAL_TEMPERATURE_AVAILABLE);
        // Partial results use parcelable list extras under their own keys, so receivers read them
        // with getParcelableArrayListExtra.
        intent.putParcelableArrayListExtra("partialtemperature",datatemp);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void broadcastpartialdataheart(ArrayList<HeartRate> dataheartrate)
    {
        Intent intent = new Intent(DATABASE_PARTIAL_HEARTRATE_AVAILABLE);
        intent.putParcelableArrayListExtra("partialheartrate",dataheartrate);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    public void broadcaststartsservice(ArrayList<String> starts)
    {
        Intent intent = new Intent(DATABASE_START_SERVICES);
        // Receivers read this list under "startservices", not under "start" as in the full-history
        // broadcasts.
        intent.putStringArrayListExtra("startservices",starts);
        Log.i("INFO ", " BROADCASTING STARTS");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


}
