/*
 * On app start, when external storage is mounted writable, clears the logcat buffer and starts a
 * logcat process that writes its output to a timestamped file under LightBringerLogs2/log;
 * otherwise it only logs the storage state.
 */
package org.belrovan.android.application;

import android.os.Environment;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BelroVan extends MultiDexApplication {


    @Override
    public void onCreate() {
        super.onCreate();

        if(isExternalStorageWritable())
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd_MM__HH:mm:ss");
            File logsdir = new File(Environment.getExternalStorageDirectory()+"/LightBringerLogs2");

            File log = new File(logsdir + "/log");

            // The name is "logcat", then the time in the dd_MM__HH:mm:ss pattern, then ".txt", so
            // each app start gets its own file unless two starts fall in the same second.
            File loggingfile = new File(log,"logcat"+dateFormat.format(new Date()) +".txt");


            // create the folders for the logcat file
            if(!logsdir.exists())
            {
                // mkdir creates only one level, so the parent folder has to be made before the log
                // folder inside it.
                logsdir.mkdir();
            }

            if(!log.exists())
            {
                log.mkdir();
            }


            try {
                Log.w("LBLog","starting logging");
                // waitFor lets the clear finish before the file writer starts, so the file holds
                // only output from this run onward.
                Runtime.getRuntime().exec("logcat -c").waitFor();
                Runtime.getRuntime().exec("logcat -f "+loggingfile);
            } catch ( IOException | InterruptedException e ) {e.printStackTrace();
                Log.w("warning write", e);
            }

        } else if(isExternalStorageReadable()){
            Log.w("warning write", "only readable");


        } else {
            Log.w("warning write", "not accessible");
        }
    }

    /**
     * True only for MEDIA_MOUNTED; any other state is logged as not writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        Log.w("warning write", "not writable");
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        Log.w("warning write", "not readable");
        return false;
    }
}
