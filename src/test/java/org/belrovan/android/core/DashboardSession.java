package org.belrovan.android.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.GridView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.belrovan.android.LBService.LBServiceSendServer;
import org.belrovan.android.R;
import org.belrovan.android.ble.BLEService;
import org.belrovan.android.gps.GPSService;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.android.home.LoggedIn;
import org.belrovan.stubs.band.Wristband;
import org.belrovan.stubs.server.ServerRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

/**
 * Takes the app from its start screen to Home and through an activity session from the dashboard,
 * as a user does, and plays the part of the system that Robolectric leaves out: it runs the
 * services that the app starts, ends those that it stops, and runs the work that it enqueues for
 * its JobIntentServices. A test class that uses it declares
 * {@code @Config(qualifiers = "w360dp-h1600dp", shadows = DashboardSession.KeptWork.class)}: the
 * tall screen builds all seven dashboard cards, and KeptWork keeps the enqueued work.
 */
public class DashboardSession {

    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = app.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
    public HomeActivity home;
    public DashBoardFragment dashboard;
    private ActivityController<HomeActivity> homeController;
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final ServerRule server;

    /** A phone with Bluetooth, GPS and the permissions granted; app statics carry over between tests. */
    public DashboardSession(ServerRule server) {
        this.server = server;
        HomeActivity.mBluetoothAdapter = null;
        // The local broadcast manager and the work enqueuers would keep an earlier test's application and scheduler.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        GPSService.startLocation = null;
        KeptWork.work.clear();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Logs the paid user of LoggedIn in on the start screen and opens Home as the login does, with the band associated. */
    public void openHome(Wristband band) throws Exception {
        Intent login = LoggedIn.logIn(server);
        // The band that the association stored (BLEAssociationActivity)
        prefs.edit().putString("device_ID", band.getDevice().getAddress()).apply();
        homeController = Robolectric.buildActivity(HomeActivity.class, login).setup();
        home = homeController.get();
        dashboard = (DashBoardFragment) home.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The start / stop button of the activity card. */
    public Button button() {
        return home.findViewById(R.id.activity_btn);
    }

    /** Presses Start with the band out of reach: the band check looks for it, and it is found. */
    public void startAndConnect(Wristband band) {
        button().performClick();
        connect(band);
    }

    /** Once the band check scans, the band advertises: the app connects and the type chooser opens. */
    public void connect(Wristband band) {
        until(() -> services.containsKey("org.belrovan.android.ble.ScanService"));
        band.advertise(-60);
        // The chooser opens on the connection; the start needs the band's serial, read a moment later.
        until(() -> chooser() != null && !prefs.getString("com.belrovan.bluetoothleservice.EXTRA_DATA_SERIAL", "").isEmpty());
    }

    /** The activity-type chooser while it shows (items: 0 standard, 1 outdoor, 2 indoor), or null. */
    public GridView chooser() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.list_activities) != null) {
                return dialog.findViewById(R.id.list_activities);
            }
        }
        return null;
    }

    /** Picks the activity type and waits for the server's answer to the route start. */
    public void choose(int type) {
        chooser().performItemClick(null, type, 0);
        until(() -> button().isEnabled());
        idle(0);
    }

    /** Presses Stop and waits until the summary has stopped the session's services. */
    public void stop() {
        button().performClick();
        until(() -> !LBServiceSendServer.isServiceRunning && !BLEService.mDevConnected);
    }

    /** Lets the app run (main looper, its threads, services and work) until done, at most about ten seconds. */
    public void until(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            idle(50);
            system();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Lets the clock run on by ms, and the system act on what the app asked for meanwhile. */
    public void pass(long ms) {
        idle(ms);
        system();
    }

    /** Runs the services that the app started and the work that it enqueued, and ends the services that it stopped. */
    @SuppressWarnings("unchecked")
    public void system() {
        try {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                end(intent.getComponent().getClassName());
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    end(name);
                }
            }
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            while (!KeptWork.work.isEmpty()) {
                Intent work = KeptWork.work.remove(0);
                handle.invoke(Robolectric.buildService((Class<Service>) Class.forName(work.getComponent().getClassName())).create().get(), work);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(0);
    }

    private void end(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    /** Ends the running services and Home, which closes the local database. */
    public void close() {
        for (String name : new ArrayList<>(services.keySet())) {
            end(name);
        }
        if (homeController != null) {
            homeController.pause().stop().destroy();
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Robolectric's job scheduler drops the work that a JobIntentService is given; this keeps it, with its service. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        public static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(new Intent(item.getIntent()).setComponent(job.getService()));
            return super.enqueue(job, item);
        }
    }
}
