/*
 * Drives RegistrationActivity through its ViewPager steps as a user would: typing into fields,
 * pressing the shared Next button, picking values in dialogs, then checking field errors,
 * bottom-sheet messages, the current page and finally the account that the server stored. Setup
 * grants the location permissions, installs a contacts provider, turns on real spinner selection
 * and clears the static KeptWork list, so geocode finds only this test's queued job. The small
 * helpers control the Robolectric main looper: idle runs pending tasks, later advances the clock
 * past the steps' delayed checks, and waitFor polls while server replies arrive on other threads.
 * Later steps are reached either with valid answers through the pass helpers or by jumping the
 * pager with reachStep.
 */
package org.belrovan.android.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import com.hbb20.CountryCodePicker;

import org.belrovan.android.R;
import org.belrovan.android.core.DashboardSession;
import org.belrovan.android.ble.BLEAssociationActivity;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyServerInterface;
import org.belrovan.comunicationwrapper.Requester;
import org.belrovan.stubs.contacts.ContactsProvider;
import org.belrovan.stubs.location.LocationService;
import org.belrovan.stubs.server.ServerRule;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGeocoder;

/**
 * Registration as a user runs it: the pager's nine steps with the shared Next button, against the
 * replacement server, the device's location and contacts stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationService.Settings.class, LocationService.Fused.class, DashboardSession.KeptWork.class})
public class RegistrationActivityTest {

    // It satisfies the user step's composition rule, which "secret" fails. seedAccount uses it
    // too, and the stored account is expected to hold exactly this value under "P".
    private static final String PASSWORD = "Secret1!x";

    @Rule
    public final ServerRule server = new ServerRule();

    private RegistrationActivity activity;

    @Before
    public void openRegistration() {
        // Spinners tell their listener of a selection when laid out, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // The list is static, so work queued by an earlier test would otherwise stay and break
        // geocode's check for exactly one item.
        DashboardSession.KeptWork.work.clear();
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() takes the activity through create, start, resume and visible, so the first
        // step's fragment already exists when the test begins.
        activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        idle();
    }

    @After
    public void restoreSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void standardAccountIsRegisteredFromTheFirstStepToTheBandAssociationScreen() throws Exception {
        // The first step starts on a standard account, so Next with nothing changed moves on to
        // the user step.
        next();
        passUserStep("mario");
        Signin3Fragment birthStep = step(Signin3Fragment.class);
        type(birthStep, R.id.name_edit, "Mario");
        type(birthStep, R.id.surname_edit, "Rossi");
        // Arguments are day, month, year; both dates must match, and 1990 keeps the user out of
        // the minor's guardian branch.
        pickDate(birthStep, R.id.birth_edit, 5, 3, 1990);
        pickDate(birthStep, R.id.conf_birth_edit, 5, 3, 1990);
        next();
        passMailStep();
        passContactsStep();

        // No location fix: the address comes from the Places search, in Edinburgh, whose nation
        // GB has the env edi.
        Signin7Fragment addressStep = step(Signin7Fragment.class);
        View search = addressStep.getView().findViewById(R.id.google_search);
        // With no location fix simulated, the step offers the place search instead of filling the
        // form itself.
        assertTrue(search.isShown());
        search.performClick();
        Intent placeRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The place result is handed back as an activity result with a name and coordinates; the
        // step then queues reverse geocoding for those coordinates, which geocode runs.
        shadowOf(activity).receiveResult(placeRequest, Activity.RESULT_OK,
                new Intent().putExtra("name", "Princes Street").putExtra("latitude", 55.9521).putExtra("longitude", -3.1965));
        geocode();
        assertEquals("Princes Street 1", text(addressStep, R.id.address1_edit));
        assertEquals("GB", text(addressStep, R.id.state_edit));
        next();
        // Leaving the address step waits on the nation-to-env lookup, so the page change comes in
        // asynchronously.
        waitFor(() -> page() == 6);

        Signin8Fragment bodyStep = step(Signin8Fragment.class);
        bodyStep.getView().findViewById(R.id.female_btn).performClick();
        bodyStep.getView().findViewById(R.id.weight_edit).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker opens in the other unit: 154.0 turns into 69.9 once spinner entry 0 is
        // chosen, which matches pounds to kilograms (154 / 2.2046 ≈ 69.85).
        assertEquals("154.0", ((TextView) picker.findViewById(R.id.weight_btn)).getText().toString());
        ((Spinner) picker.findViewById(R.id.spinner)).setSelection(0);
        idle();
        assertEquals("69.9", ((TextView) picker.findViewById(R.id.weight_btn)).getText().toString());
        // Each ruler step is 0.1 kg here: 69.9 + 10 × 0.1 gives the 70.9 Kg checked below.
        drag(picker.findViewById(R.id.mRuler), 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        bodyStep.getView().findViewById(R.id.height_edit).performClick();
        idle();
        picker = (AlertDialog) ShadowDialog.getLatestDialog();
        drag(picker.findViewById(R.id.mRuler2), 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("70.9 Kg", text(bodyStep, R.id.weight_edit));
        assertEquals("6.0 ft", text(bodyStep, R.id.height_edit));
        next();

        Signin9Fragment goalStep = step(Signin9Fragment.class);
        ((Spinner) goalStep.getView().findViewById(R.id.activity_picker)).setSelection(1);
        type(goalStep, R.id.freq_edit, "3");
        type(goalStep, R.id.obj_steps_edit, "9000");
        next();

        // The summary, the terms, then /MobileApp/register.
        Signin13Fragment summary = step(Signin13Fragment.class);
        assertEquals("mario", text(summary, R.id.final_username));
        assertEquals("Edinburgh", text(summary, R.id.final_city));
        // The summary step opens the terms dialog on its own; switch1 must be on before
        // next_security closes it.
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CompoundButton) terms.findViewById(R.id.switch1)).setChecked(true);
        terms.findViewById(R.id.next_security).performClick();
        assertFalse(terms.isShowing());
        next();
        // The WRITE_CONTACTS request is made at the end of registration, so once it exists the
        // server has the account read below.
        waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);

        JSONObject account = server.account("mario");
        assertEquals("edi", account.getString("env"));
        assertEquals(PASSWORD, account.getString("P"));
        JSONObject data = account.getJSONObject("U");
        assertEquals("Mario", data.getString("N"));
        assertEquals("Rossi", data.getString("S"));
        assertEquals(636595200000L, data.getLong("A"));
        assertEquals("mario@example.org", data.getString("E"));
        // Phone numbers are stored as country code, "@", then the national number.
        assertEquals("+39@3331234567", data.getJSONObject("T").getString("main"));
        assertEquals("+44@7700900123", data.getJSONObject("K").getString("contactphone"));
        assertEquals("it_IT", data.getString("U"));
        JSONObject home = data.getJSONObject("L").getJSONObject("casa1");
        assertEquals("Princes Street 1", home.getString("L"));
        assertEquals("Edinburgh", home.getString("C"));
        assertEquals("EH2 2EQ", home.getString("P"));
        assertEquals("GB", home.getString("Y"));
        assertEquals("F", data.getString("G"));
        assertEquals(70.9, data.getDouble("W"), 1e-9);
        // Height is stored in centimetres: 6.0 ft / 0.032808 ft per cm ≈ 182.88.
        assertEquals(6.0 / 0.032808, data.getDouble("H"), 1e-9);
        assertEquals("RUNNING", data.getString("IA"));
        assertEquals(3, data.getInt("IF"));
        assertEquals(9000, data.getInt("TS"));

        // WRITE_CONTACTS was asked through the activity; the user grants it and saves the number.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CONTACTS), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric does not answer permission requests, so the grant is recorded on the
        // application and the result is passed to the activity by hand with the request's own
        // code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        android.app.AlertDialog save = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog writes a contact for the fixed number, named with
        // central_phone_txt; the lookup goes through the contacts provider installed in setup.
        assertEquals(activity.getString(R.string.central_phone_txt), contactName("+441310000002"));
        // The move to the band association screen is posted with a delay; 2.5 s of looper time
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent association = shadowOf(activity).getNextStartedActivity();
        assertEquals(BLEAssociationActivity.class.getName(), association.getComponent().getClassName());
        assertEquals(0, association.getIntExtra("skip", -1));
        assertTrue(activity.isFinishing());
        // The registered username is left in the shared preferences the rest of the app reads.
        assertEquals("mario", activity.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("username", null));
    }

    @Test
    public void addressComesFromTheLocationFixAndItsNationGivesTheEnv() throws Exception {
        reachAddressStepWithAFixInMilan();

        // The fix simulated before walking the steps lets the address step queue geocoding on its
        // own, with no place search.
        geocode();
        Signin7Fragment addressStep = step(Signin7Fragment.class);
        assertEquals("Piazza del Duomo 1", text(addressStep, R.id.address1_edit));
        assertEquals("Milano", text(addressStep, R.id.city_edit));
        assertEquals("MI", text(addressStep, R.id.province_edit));
        assertEquals("Lombardia", text(addressStep, R.id.region_edit));
        assertEquals("IT", text(addressStep, R.id.state_edit));
        assertEquals("20122", text(addressStep, R.id.cap_edit));
        next();
        waitFor(() -> page() == 6);
        // For a standard account, the pin holds the env that the nation lookup returned.
        assertEquals("ver", activity.result.getPin());
        assertEquals("Milano", activity.result.getCity());
    }

    // ---- the checks of each step ----

    @Test
    public void accountTypeStepChecksTheCompanyPin() throws Exception {
        Signin1Fragment accountStep = step(Signin1Fragment.class);
        // Choosing a company account makes the PIN field required.
        accountStep.getView().findViewById(R.id.company_button).performClick();
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(accountStep, R.id.pin_txt_lay));
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(accountStep));

        // ver is an env but no company's PIN.
        type(accountStep, R.id.pin_edit, "ver");
        next();
        // The PIN check is a server call, so its error is awaited; the pager stays on page 0.
        waitFor(() -> error(accountStep, R.id.pin_txt_lay) != null);
        assertEquals(activity.getString(R.string.pin_invalid), error(accountStep, R.id.pin_txt_lay));
        assertEquals(0, page());

        type(accountStep, R.id.pin_edit, "edi");
        next();
        waitFor(() -> page() == 1);
        assertFalse(activity.result.isStandard());
        assertEquals("edi", activity.result.getPin());
        // An accepted PIN becomes the env and is also kept in preferences under "ambient".
        assertEquals("edi", activity.getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE).getString("ambient", null));
    }

    @Test
    public void userStepChecksTheFieldsAndTheUsernameAndBackReturnsToTheFirstStep() throws Exception {
        // The account must exist before the user step's availability check, which should then
        // refuse this name.
        seedAccount("anna");
        next();
        Signin2Fragment userStep = step(Signin2Fragment.class);
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(userStep, R.id.txt_lay_user));
        assertEquals(activity.getString(R.string.field_not_empty), error(userStep, R.id.txt_lay_pass));
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(userStep));

        type(userStep, R.id.username_edit, "anna maria");
        // The blank-space error shows right after typing, without the delay that the password
        // checks need.
        assertEquals(activity.getString(R.string.blank_space), error(userStep, R.id.txt_lay_user));
        userStep.getView().findViewById(R.id.password1_edit).requestFocus();
        type(userStep, R.id.password1_edit, "secret");
        // The password checks run after a delay; 1600 ms of looper time lets them fire.
        later(1600);
        assertEquals(activity.getString(R.string.password_composition), error(userStep, R.id.txt_lay_pass));
        // The confirmation field stays disabled while the first password breaks the rule.
        assertFalse(userStep.getView().findViewById(R.id.password2_edit).isEnabled());
        type(userStep, R.id.password1_edit, PASSWORD);
        later(1600);
        userStep.getView().findViewById(R.id.password2_edit).requestFocus();
        type(userStep, R.id.password2_edit, PASSWORD + "y");
        later(1600);
        assertEquals(activity.getString(R.string.password_not_matching), error(userStep, R.id.txt_lay_conf));

        type(userStep, R.id.password2_edit, PASSWORD);
        type(userStep, R.id.username_edit, "anna");
        next();
        waitFor(() -> error(userStep, R.id.txt_lay_user) != null);
        assertEquals(activity.getString(R.string.account_already_existing), error(userStep, R.id.txt_lay_user));
        // A taken username keeps the pager on the user step.
        assertEquals(1, page());

        // Back returns to the first step, where it hides itself.
        View back = activity.findViewById(R.id.back_signin_btn);
        back.performClick();
        idle();
        assertEquals(0, page());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // The first Next leaves the account step; the second sends the username check, which is
        // still on its way when turnBeforeTheAnswer recreates the screen.
        next();
        next();
        turnBeforeTheAnswer();
    }

    @Test
    public void birthStepChecksTheDatesAndAMinorsGuardian() throws Exception {
        seedAccount("anna");
        next();
        passUserStep("luca");
        Signin3Fragment birthStep = step(Signin3Fragment.class);
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(birthStep, R.id.name_txt_lay));
        assertEquals(activity.getString(R.string.field_not_empty), error(birthStep, R.id.birth_txt_lay));
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(birthStep));

        type(birthStep, R.id.name_edit, "Luca");
        type(birthStep, R.id.surname_edit, "Bianchi");
        pickDate(birthStep, R.id.birth_edit, 1, 6, 2015);
        // Two different days in the two date fields produce the mismatch error.
        pickDate(birthStep, R.id.conf_birth_edit, 2, 6, 2015);
        assertEquals(activity.getString(R.string.dates_not_matching), error(birthStep, R.id.conf_birth_txt_lay));

        // Under 16: the guardian's username is asked for and checked on the account service.
        pickDate(birthStep, R.id.conf_birth_edit, 1, 6, 2015);
        // Matching dates in 2015 make the user a minor: a message dialog opens and the guardian
        // field appears.
        assertEquals(activity.getString(R.string.minor_user_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(birthStep.getView().findViewById(R.id.other_user_txt_lay).isShown());
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(birthStep, R.id.other_user_txt_lay));
        type(birthStep, R.id.other_user_edit, "nobody");
        next();
        waitFor(() -> error(birthStep, R.id.other_user_txt_lay) != null);
        // The guardian must be an existing account; an unknown name gets invalid_username back
        // from the server.
        assertEquals(activity.getString(R.string.invalid_username), error(birthStep, R.id.other_user_txt_lay));
        type(birthStep, R.id.other_user_edit, "anna");
        next();
        waitFor(() -> page() == 3);
        assertEquals("anna", activity.result.getAdultUsername());
        // The stored birth date is day-month-year with two-digit day and month, so 1, 6, 2015
        // becomes "01-06-2015".
        assertEquals("01-06-2015", activity.result.getBirth());

        // Going back to the birth step lets Next send the guardian check again, so a check is
        // pending when the screen turns.
        activity.mPager.setCurrentItem(2);
        idle();
        next();
        turnBeforeTheAnswer();
    }

    @Test
    public void mailAndContactStepsCheckTheirFields() throws Exception {
        // reachStep jumps straight to the mail step; the earlier steps stay unanswered and are not
        // checked again here.
        reachStep(3);
        Signin4Fragment mailStep = step(Signin4Fragment.class);
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(mailStep, R.id.mail_txt_lay));
        assertEquals(activity.getString(R.string.field_not_empty), error(mailStep, R.id.phone_txt_lay));
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(mailStep));
        // Focus is moved to each field before typing, and the delayed check runs with later.
        mailStep.getView().findViewById(R.id.mail_edit).requestFocus();
        type(mailStep, R.id.mail_edit, "mario.example.org");
        later(1600);
        assertEquals(activity.getString(R.string.mail_invalid_pattern), error(mailStep, R.id.mail_txt_lay));
        type(mailStep, R.id.mail_edit, "mario@example.org");
        later(1600);
        mailStep.getView().findViewById(R.id.conf_mail_edit).requestFocus();
        type(mailStep, R.id.conf_mail_edit, "maria@example.org");
        later(1600);
        assertEquals(activity.getString(R.string.mail_not_matching), error(mailStep, R.id.conf_mail_txt_lay));
        type(mailStep, R.id.conf_mail_edit, "mario@example.org");
        ((CountryCodePicker) mailStep.getView().findViewById(R.id.contact_country_p)).setCountryForNameCode("IT");
        type(mailStep, R.id.phone_edit, "3331234567");
        next();
        assertEquals("+39@3331234567", activity.result.getPhone());

        Signin4bisFragment contactStep = step(Signin4bisFragment.class);
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(contactStep, R.id.contact_phone1_txt_lay));
        // An unchosen language turns its label opaque red (ARGB 0xFFFF0000) instead of setting a
        // field error.
        assertEquals(0xFFFF0000, ((TextView) contactStep.getView().findViewById(R.id.lang_txt)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(contactStep));
        assertEquals(4, page());
    }

    @Test
    public void addressStepNeedsAOneWordNationThatHasAnEnv() throws Exception {
        reachAddressStep();
        Signin7Fragment addressStep = step(Signin7Fragment.class);
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(addressStep, R.id.state_txt_lay));
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(addressStep));
        type(addressStep, R.id.state_edit, "F R");
        // The nation must be a single word; the space is flagged as soon as it is typed.
        assertEquals(activity.getString(R.string.blank_space), error(addressStep, R.id.state_txt_lay));

        type(addressStep, R.id.state_edit, "fr");
        next();
        // Lower case passes the local check, but the server has no env for this nation, so the
        // sheet says it is not available and the pager stays on page 5.
        waitFor(() -> sheet(addressStep).equals(activity.getString(R.string.nation_not_available)));
        assertEquals(5, page());

        // A second Next sends the nation check again, so it is pending when turnBeforeTheAnswer
        // recreates the screen.
        next();
        turnBeforeTheAnswer();
    }

    @Test
    public void bodyStepNeedsWeightAndHeightAndTheSummaryTheTerms() throws Exception {
        reachStep(6);
        Signin8Fragment bodyStep = step(Signin8Fragment.class);
        next();
        assertEquals(activity.getString(R.string.field_not_empty), error(bodyStep, R.id.weight_txt_lay));
        assertEquals(activity.getString(R.string.field_not_empty), error(bodyStep, R.id.height_txt_lay));
        assertEquals(activity.getString(R.string.fields_not_correct), sheet(bodyStep));
        assertEquals(6, page());
        // Weight and height open again in the units that the user confirmed
        assertEquals("69.9 Kg", pickAndReopen(bodyStep, R.id.weight_edit, R.id.spinner));
        assertEquals("179.8 cm", pickAndReopen(bodyStep, R.id.height_edit, R.id.spinner2));

        reachStep(8);
        Signin13Fragment summary = step(Signin13Fragment.class);
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.next_security).performClick();
        idle();
        // With the switch off, next_security leaves the dialog open and the step shows
        // terms_not_accepted in its sheet.
        assertTrue(terms.isShowing());
        assertEquals(activity.getString(R.string.terms_not_accepted), sheet(summary));
    }

    @Test
    public void withoutAGeocoderTheAddressFormComesBack() throws Exception {
        // With no geocoder present, the fix cannot be turned into an address, so the step keeps
        // the manual form and the place search visible.
        ShadowGeocoder.setIsPresent(false);
        reachAddressStepWithAFixInMilan();
        Signin7Fragment addressStep = step(Signin7Fragment.class);
        assertEquals(View.VISIBLE, addressStep.getView().findViewById(R.id.normal_lay).getVisibility());
        assertTrue(addressStep.getView().findViewById(R.id.google_search).isShown());
    }

    @Test
    public void deniedContactsPermissionStillEndsTheRegistration() {
        reachStep(8);
        // The denial is passed straight to the activity with no request made first; even so, it
        // still moves on to the band association screen.
        activity.onRequestPermissionsResult(600, new String[]{Manifest.permission.WRITE_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        later(2500);
        assertEquals(BLEAssociationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returningWithinTwoSecondsOfAReconnectKeepsTheScreen() {
        // A second activity of its own, apart from the one built in setup, so its connectivity
        // changes touch only this test.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        idle();
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // A null active network followed by the CONNECTIVITY_ACTION broadcast is a disconnect;
        // restoring the saved info and broadcasting again is the reconnect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Coming back right after the reconnect must not close the screen, even after 2.5 s of
        // looper time.
        controller.pause().resume();
        later(2500);
        assertFalse(controller.get().isFinishing());
    }

    // ---- helpers ----

    /** Picks the metric unit in the field's picker, confirms, opens the picker again and confirms: the field's text. */
    private String pickAndReopen(Fragment step, int field, int unit) {
        step.getView().findViewById(field).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) picker.findViewById(unit)).setSelection(0);
        idle();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        step.getView().findViewById(field).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return text(step, field);
    }

    /** The screen turns while a step's check is on its way; its answer gives the old screen's Next back. */
    private void turnBeforeTheAnswer() throws InterruptedException {
        TextView next = activity.findViewById(R.id.next_signin_btn);
        // While a check is on its way, the Next button's text is empty.
        assertEquals("", next.getText().toString());
        activity.recreate();
        // The view is the one taken before the recreate; it gets enabled again and its label back
        // when the pending answer arrives.
        waitFor(() -> next.isEnabled());
        assertEquals(activity.getString(R.string.next_txt), next.getText().toString());
    }

    private void passUserStep(String username) throws Exception {
        Signin2Fragment userStep = step(Signin2Fragment.class);
        type(userStep, R.id.username_edit, username);
        type(userStep, R.id.password1_edit, PASSWORD);
        // The wait lets the password check pass and enable the confirmation field before it is
        // filled.
        later(1600);
        type(userStep, R.id.password2_edit, PASSWORD);
        next();
        // Leaving the user step waits for the username check, so the page change is awaited.
        waitFor(() -> page() == 2);
    }

    private void passMailStep() {
        Signin4Fragment mailStep = step(Signin4Fragment.class);
        type(mailStep, R.id.mail_edit, "mario@example.org");
        later(1600);
        type(mailStep, R.id.conf_mail_edit, "mario@example.org");
        ((CountryCodePicker) mailStep.getView().findViewById(R.id.contact_country_p)).setCountryForNameCode("IT");
        type(mailStep, R.id.phone_edit, "3331234567");
        next();
    }

    private void passContactsStep() {
        Signin4bisFragment contactStep = step(Signin4bisFragment.class);
        type(contactStep, R.id.contact_phone1_edit, "7700900123");
        ((CountryCodePicker) contactStep.getView().findViewById(R.id.contact_country_p1)).setCountryForNameCode("GB");
        ((Spinner) contactStep.getView().findViewById(R.id.language_picker)).setSelection(1);
        idle();
        next();
    }

    /** Walks the steps before the address step with valid answers. */
    private void reachAddressStep() throws Exception {
        // Jumping to index 3 lands on the mail step; the two pass helpers then move through the
        // mail and contact steps to page 5.
        reachStep(3);
        passMailStep();
        passContactsStep();
        assertEquals(5, page());
    }

    /** Gives the device a GPS fix in Milan, then walks to the address step. */
    private void reachAddressStepWithAFixInMilan() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        // The fix gets the current time so it counts as recent, and it is set before the walk so
        // it exists when the address step opens.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        reachAddressStep();
    }

    /** Opens step n through the pager, the steps before it left unanswered. */
    private void reachStep(int n) {
        // The pager visits the page before the target first, each move followed by idle, instead
        // of jumping in one step.
        activity.mPager.setCurrentItem(n - 1);
        idle();
        activity.mPager.setCurrentItem(n);
        idle();
    }

    private void seedAccount(String username) {
        // Registers the account through the app's own Requester on env "ver", with fixed personal
        // data and the shared PASSWORD; the username is the only part that changes.
        Requester.doRegisterUser(new MyServerInterface(activity, "ver"), "Anna", "Verdi", "+39@3330000000", "anna@example.org",
                0L, "", "", "", "", false, "F", "165.0", "58.5", username, PASSWORD, new HashMap<>(), "",
                Arrays.asList("+39@3330000001", "", ""), -1, -1, "ver", false, false, false, null, false, "", "it_IT",
                "WALKING", 2, 8000, -1);
    }

    /** Runs the reverse geocoding that the address step queued, as the system runs the job. */
    private void geocode() throws Exception {
        // Exactly one job must be queued. Removing it leaves the list empty for the next call.
        assertEquals(1, DashboardSession.KeptWork.work.size());
        Robolectric.buildService(FetchAddressIntentService.class).create().get().onHandleWork(DashboardSession.KeptWork.work.remove(0));
        idle();
    }

    private String contactName(String number) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = activity.getContentResolver().query(lookup, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Null when no contact matches the number.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private <T extends Fragment> T step(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Only fragments the pager has created are in the manager, so asking for a step too far
        // from the current page fails here.
        throw new AssertionError(type.getSimpleName() + " is not in the pager");
    }

    private int page() {
        return activity.mPager.getCurrentItem();
    }

    private void next() {
        activity.findViewById(R.id.next_signin_btn).performClick();
        idle();
    }

    private void type(Fragment step, int id, String text) {
        ((TextView) step.getView().findViewById(id)).setText(text);
        // The idle runs whatever the text watchers posted, so the field's error is up to date when
        // the test reads it.
        idle();
    }

    private static String text(Fragment step, int id) {
        return ((TextView) step.getView().findViewById(id)).getText().toString();
    }

    private static String error(Fragment step, int id) {
        CharSequence error = ((TextInputLayout) step.getView().findViewById(id)).getError();
        // Null when the field shows no error, which lets waitFor poll for one to appear.
        return error == null ? null : error.toString();
    }

    /** The message of the bottom sheet that the step shows, or "" for none. */
    private static String sheet(Fragment step) {
        for (Fragment fragment : step.getChildFragmentManager().getFragments()) {
            if (fragment instanceof MyBottomSheetFragment) {
                // Only the first bottom sheet among the step's child fragments is read.
                return fragment.getArguments().getString("message");
            }
        }
        return "";
    }

    /** Picks a date on the wheels of the date dialog that the field opens. */
    private void pickDate(Fragment step, int id, int day, int month, int year) {
        step.getView().findViewById(id).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) dialog.findViewById(R.id.wheelDayPicker)).setValue(day);
        ((android.widget.NumberPicker) dialog.findViewById(R.id.wheelMonthPicker)).setValue(month);
        ((android.widget.NumberPicker) dialog.findViewById(R.id.wheelYearPicker)).setValue(year);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Drags the ruler left by the given number of its steps. */
    private static void drag(View ruler, int steps) {
        // One ruler step is taken as 8 dp. At density 1, 10 steps move the finger from x 500 to x
        // 420.
        float gap = 8 * ruler.getResources().getDisplayMetrics().density;
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500 - steps * gap, 10, 0));
        ruler.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 500 - steps * gap, 10, 0));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        // Unlike idle, this advances the looper clock, so tasks posted with a delay up to that
        // long run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds: server answers come on other threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 500 rounds of 20 ms, about 10 seconds; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
