package org.belrovan.android.intro;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.util.ArrayList;

import org.belrovan.android.R;

/**
 * The launcher: the login form (LoginFragment, R.id.login_fragment) with the login and sign-in
 * buttons below it (WelcomeFragment), and progress_lay, which WelcomeFragment shows while a login
 * runs. Every "back to start" path of the app opens this activity.
 */
public class MainActivity extends AppCompatActivity {

    public View progress_lay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress_lay = findViewById(R.id.progress_lay);

        // The services and screens check these permissions (GPS, device id, the log file on
        // external storage) but ask for none of them, so they are asked for here.
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE}) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
