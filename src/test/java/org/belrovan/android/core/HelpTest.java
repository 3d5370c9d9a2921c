/*
 * Checks the Help screen from drawer entry 4. Each of the five link texts must open a view intent
 * with its own address, and the version label must read 1.0. The insurance link, after its
 * confirmation dialog, must open a page whose address carries the logged-in user's id and name.
 * Home comes from ProfileTest.openHome, which registers and logs in a paid user against
 * ServerRule.
 */
package org.belrovan.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.belrovan.android.R;
import org.belrovan.android.home.HomeActivity;
import org.belrovan.stubs.server.ServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Help from the drawer: its links, the app's version and the insurance page of the user. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Rule
    public final ServerRule server = new ServerRule();

    /** Taps the text's link and gives the address that the page opened with. */
    static String tap(HomeActivity home, int id) {
        TextView link = home.findViewById(id);
        // Only the first URL span of the text is clicked; a text without a span makes this throw.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        spans[0].onClick(link);
        // Robolectric records the started activity instead of launching it, so its intent is read
        // back here.
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        return page.getDataString();
    }

    @Test
    public void helpOpensItsLinksShowsTheVersionAndTheUsersInsurancePage() throws Exception {
        HomeActivity home = ProfileTest.openHome(server, "anna");
        ProfileTest.open(home, 4);
        // Drops the activities started while Home opened, so that tap() reads only the link's.
        shadowOf(home).clearNextStartedActivities();

        assertEquals("1.0", ((TextView) home.findViewById(R.id.version)).getText().toString());
        assertEquals("https://www.belrovan.example/", tap(home, R.id.link1));
        assertEquals("https://www.belrovan.example/guide", tap(home, R.id.link2));
        assertEquals("https://www.belrovan.example/faq", tap(home, R.id.link3));
        assertEquals("https://www.belrovan.example/privacy", tap(home, R.id.link4));
        assertEquals("https://www.belrovan.example/terms", tap(home, R.id.link5));

        // Shown for this user, whose account openHome marked as paid.
        assertTrue(home.findViewById(R.id.linkAssurance).isShown());
        home.findViewById(R.id.linkAssurance).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent insurance = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, insurance.getAction());
        // The user's id and name that login stored
        assertEquals("https://insurance.belrovan.example/?user=1&name=anna", insurance.getDataString());
    }
}
