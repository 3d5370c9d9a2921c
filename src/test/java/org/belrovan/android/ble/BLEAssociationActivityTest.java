/*
 * Drives BLEAssociationActivity with simulated Wristband advertisements while moving the main
 * looper clock by hand, then checks which band was chosen and where its address went. Each test
 * clears HomeActivity's static adapter and enables the shadow Bluetooth adapter before building
 * the activity, so no adapter from an earlier test carries over. The first test runs one full
 * timeline of 8000 ms: click, first scan, bringing the band close, the hold and the completion
 * page. The second stops that timeline inside the hold, destroys the activity and replays it in a
 * fresh instance.
 */
package org.belrovan.android.ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.time.Duration;

import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.stubs.band.Wristband;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Association, opened as registration's end opens it. */
@RunWith(RobolectricTestRunner.class)
public class BLEAssociationActivityTest {

    @Test
    public void theStrongestBandIsChosenHeldCloseForThreeSecondsAndStored() {
        // The field is static, so it outlives a test's activity and would otherwise reach the next
        // test.
        HomeActivity.mBluetoothAdapter = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Wristband far = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:01", "0102012345", "v2.41");
        Wristband near = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012346", "v2.41");
        BLEAssociationActivity activity = Robolectric.buildActivity(BLEAssociationActivity.class,
                new Intent().putExtra("skip", 0)).setup().get();

        activity.findViewById(R.id.associate_btn).performClick();
        // idle(0) runs only the tasks already due, without moving the clock, so the scan posted by
        // the click is running before any band advertises.
        idle(0);
        // Two bands with the same name: -75 is the stronger signal, so near is the one expected to
        // be chosen.
        far.advertise(-80);
        near.advertise(-75);
        idle(1500); // the one-second window of the first scan ends
        near.advertise(-60); // brought close: full strength
        // The clock stands at 1500 + 2500 = 4000 ms; this second strong advert keeps the band seen
        // as close while the hold runs.
        idle(2500);
        near.advertise(-60);
        idle(4000); // the three-second hold and the completion page

        // getNextStartedActivity gives the intent of the first activity started and not yet read,
        // here the return to HomeActivity.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, home.getIntExtra("association", 0));
        assertEquals(near.getDevice().getAddress(), home.getStringExtra("device_ID"));
        // The default of "" means a missing stored address fails here instead of passing as null.
        assertEquals(near.getDevice().getAddress(),
                activity.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("device_ID", ""));
    }

    @Test
    public void pairingLeftDuringTheHoldCompletesWhenOpenedAgain() {
        HomeActivity.mBluetoothAdapter = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Wristband near = new Wristband("DreamWeaver ICT", "C0:00:00:00:00:02", "0102012346", "v2.41");
        ActivityController<BLEAssociationActivity> first = Robolectric.buildActivity(BLEAssociationActivity.class,
                new Intent().putExtra("skip", 0)).setup();
        first.get().findViewById(R.id.associate_btn).performClick();
        idle(0);
        near.advertise(-75);
        idle(1500);
        near.advertise(-60); // brought close: the three-second hold starts
        String keep = first.get().getString(R.string.keep_dreamweaver_close);
        TextSwitcher text = (TextSwitcher) first.get().findViewById(R.id.explaination_txt);
        // Runs one main looper task at a time until the switcher shows the keep-close text, so the
        // test stops inside the hold rather than idling past it; the cap of 1000 tasks keeps the
        // loop from running forever if that text never appears.
        for (int i = 0; i < 1000 && !keep.equals(((TextView) text.getCurrentView()).getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        first.get().onBackPressed(); // left during the hold
        // The first instance is taken through its whole teardown, and idle(0) then runs any tasks
        // it posted while leaving, before the second instance is built.
        first.pause().stop().destroy();
        idle(0);

        // A new instance replays the first test's timeline; only its association extra is checked.
        BLEAssociationActivity activity = Robolectric.buildActivity(BLEAssociationActivity.class,
                new Intent().putExtra("skip", 0)).setup().get();
        activity.findViewById(R.id.associate_btn).performClick();
        idle(0);
        near.advertise(-75);
        idle(1500);
        near.advertise(-60);
        idle(2500);
        near.advertise(-60);
        idle(4000);

        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("association", 0));
    }

    private static void idle(long ms) {
        // idleFor moves Robolectric's main looper clock forward by ms and runs every task that
        // comes due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
