/*
 * Collects this registration step's name, surname, a birth date entered twice through wheel-picker
 * dialogs, a yes/no minor choice and, for users found to be under 16, an adult's username. It
 * stores them on the hosting RegistrationActivity's result and moves its pager forward. Every
 * field change runs a check method that records a per-field flag and calls setNext. setNext arms
 * the activity-owned next button either with the submit action or with resetNext3, which only
 * marks what is missing. Checks do nothing until setUserVisibleHint has set visible, and when
 * less16 is set, submitting first posts the adult username and a device identifier to a remote
 * check and advances only on an ok status.
 */
package org.belrovan.android.signin;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.aigestudio.wheelpicker.widgets.WheelDayPicker;
import com.aigestudio.wheelpicker.widgets.WheelMonthPicker;
import com.aigestudio.wheelpicker.widgets.WheelYearPicker;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.belrovan.android.R;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.android.utils.MyVolleySingleton;

/**
 * Page state lives partly in the flags below and partly in regActivity.result, which is read on
 * creation and on becoming visible and written only when advancing.
 */
public class Signin3Fragment extends Fragment{

    /**
     * Host activity, cast in onCreateView; its result object carries values between steps and its
     * mPager is advanced on submit.
     */
    private RegistrationActivity regActivity;

    /**
     * Both buttons come from the activity layout rather than this page, so their listeners and
     * styling are shared with other steps and are reset whenever this page becomes visible.
     */
    private Button next;
    private Button back;

    private EditText name;
    private EditText surname;
    private EditText birth;
    private EditText conf_birth;
    private EditText other_user;

    private TextInputLayout txt_lay1;
    private TextInputLayout txt_lay2;
    private TextInputLayout txt_lay3;
    private TextInputLayout txt_lay4;
    private TextInputLayout txt_lay5;

    private ProgressBar check_progress;

    private RelativeLayout mCustomDatePicker;
    private Calendar mCalendar;
    private DatePicker mDatePicker;
    private AlertDialog.Builder mDialog;
    private LayoutInflater mLayoutInflater;
    private SimpleDateFormat mFormatDate;

    /**
     * Reused by every long-click tip; each tip replaces it with a fresh builder before showing.
     */
    private AlertDialog.Builder builder;

    private Button minor_yes, minor_no;

    /**
     * Per-field validity flags, each written only by its own check method; checkFields and
     * resetNext3 read them to decide whether submitting is allowed.
     */
    private boolean name_bool = false;
    private boolean surname_bool = false;
    private boolean birth_bool = false;
    private boolean conf_birth_bool = false;
    private boolean other_user_bool = false;

    /**
     * True while this page is the one shown to the user; every check method and setNext return
     * early without it.
     */
    private boolean visible = false;

    /**
     * The minor yes/no choice, seeded from the saved result and copied back to it on submit.
     */
    private boolean minor = false;
    /**
     * Set when both dates match and the derived age is under 16; it makes the adult username
     * required and routes submit through the remote check.
     */
    private boolean less16 = false;

    /**
     * Kept so a previous error sheet can be dismissed before a new one is shown.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.signin_third,container,false);

        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);

        regActivity = (RegistrationActivity) getActivity();

        name = rootView.findViewById(R.id.name_edit);
        surname = rootView.findViewById(R.id.surname_edit);
        birth = rootView.findViewById(R.id.birth_edit);
        conf_birth = rootView.findViewById(R.id.conf_birth_edit);
        other_user = rootView.findViewById(R.id.other_user_edit);

        // Confirmation stays disabled until checkBirth sees a non-empty first date.
        conf_birth.setEnabled(false);

        minor_yes = rootView.findViewById(R.id.minor_yes);
        minor_no = rootView.findViewById(R.id.minor_no);

        txt_lay1 = rootView.findViewById(R.id.name_txt_lay);
        txt_lay2 = rootView.findViewById(R.id.surname_txt_lay);
        txt_lay3 = rootView.findViewById(R.id.birth_txt_lay);
        txt_lay4 = rootView.findViewById(R.id.conf_birth_txt_lay);
        txt_lay5 = rootView.findViewById(R.id.other_user_txt_lay);

        // Spinner from the activity layout, shown while the adult username is being checked.
        check_progress = (ProgressBar) getActivity().findViewById(R.id.check_progress);

        // Opens a dialog with day, month and year wheels; confirming writes the date as
        // day-month-year into birth and recomputes the under-16 state.
        birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();

                final int day = calendar.get(Calendar.DAY_OF_MONTH);
                final int month = calendar.get(Calendar.MONTH);
                final int year = calendar.get(Calendar.YEAR);

                AlertDialog.Builder builderz = new AlertDialog.Builder(getContext(),R.style.internet_dialog);

                // Each click inflates a fresh layout, so the wheels start anew for every dialog.
                View view1 = inflater.inflate(R.layout.calendar,null);
                builderz.setView(view1);
                final WheelDayPicker dayPicker = view1.findViewById(R.id.wheelDayPicker);
                final WheelMonthPicker monthPicker = view1.findViewById(R.id.wheelMonthPicker);
                final WheelYearPicker yearPicker = view1.findViewById(R.id.wheelYearPicker);
                // Stops the year wheel at the current year so no later year can be chosen.
                yearPicker.setYearEnd(Calendar.getInstance().get(Calendar.YEAR));

                builderz.setPositiveButton(getString(R.string.ok_normal), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The wheels are read only when OK is pressed; cancelling clears the field
                        // instead.
                        int day = dayPicker.getCurrentDay();
                        int month = monthPicker.getCurrentMonth();
                        int year = yearPicker.getCurrentYear();

                        String days = "";
                        String months = "";

                        // Pads single digits so both dialogs produce the same fixed-width text;
                        // day 5, month 3, year 2001 becomes 05-03-2001, and the equality checks
                        // compare exactly these strings.
                        if (day < 10) {
                            days = "0"+day;
                        } else {
                            days = String.valueOf(day);
                        }
                        if (month < 10) {
                            months = "0"+month;
                        } else {
                            months = String.valueOf(month);
                        }

                        String birthDate = days+"-"+months+"-"+year;
                        // Setting the text fires birth's watcher, so checkBirth has already
                        // updated conf_birth_bool and the next button before the age logic below
                        // runs.
                        birth.setText(birthDate);

                        Calendar currentDate = Calendar.getInstance();
                        Calendar birthD = Calendar.getInstance();
                        // The month from the wheel is taken as one-based, hence the minus one for
                        // Calendar's zero-based months.
                        birthD.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day));

                        long diffTime = currentDate.getTimeInMillis() - birthD.getTimeInMillis();

                        // the elapsed time read as a date since 1970 gives the age in years
                        Calendar delta = Calendar.getInstance();
                        delta.setTimeInMillis(diffTime);

                        Log.i("INFO ", " YEAR " + delta.get(Calendar.YEAR) );
                        // Age only matters once both entries agree; a mismatch clears the under-16
                        // state so an earlier age can't keep the adult field required.
                        if (birth.getText().toString().equals(conf_birth.getText().toString())) {
                            // Example: born ten years before today, the difference read as a date
                            // falls in 1980, and 1980 - 1970 = 10 is under 16; born thirty years
                            // before, it lands near 2000 and gives 30.
                            if (delta.get(Calendar.YEAR) - 1970 < 16) {

                                // Must be set before checkOtherUser runs so that checkFields,
                                // reached through setNext, counts the adult username as required.
                                less16 = true;

                                // Reveals the adult username field and shows a warning that can
                                // only be closed with its button.
                                txt_lay5.setVisibility(View.VISIBLE);
                                AlertDialog.Builder adb = new AlertDialog.Builder(getContext(),R.style.internet_dialog);
                                adb.setCancelable(false);
                                adb.setTitle(getString(R.string.warning_txt));
                                adb.setMessage(getString(R.string.minor_user_message));
                                adb.setPositiveButton(getString(R.string.ok_normal), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                adb.create().show();
                                // Re-runs the adult-field check so the next button reflects the
                                // new required set even if that field's text didn't change.
                                checkOtherUser();
                            } else {
                                less16 = false;
                                // Clearing drops any adult username typed while the user was under
                                // 16; the field's watcher then updates other_user_bool.
                                other_user.setText("");
                                txt_lay5.setVisibility(View.GONE);
                                checkOtherUser();
                            }
                        } else {
                            less16 = false;
                            other_user.setText("");
                            txt_lay5.setVisibility(View.GONE);
                        }

                        dialogInterface.dismiss();
                    }
                });
                // Cancelling empties birth, which through its watcher marks birth invalid and
                // disables the confirmation field.
                builderz.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        birth.setText("");
                    }
                });
                // Not cancellable, so the dialog closes only through its two buttons.
                builderz.setCancelable(false);
                AlertDialog dialog = builderz.create();
                dialog.show();
                // The window size is set after show, once the dialog's window exists, so it wraps
                // the wheels.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        // Same dialog as for birth but writing into conf_birth; either dialog can complete the
        // match, so each repeats the age check.
        conf_birth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar calendar = Calendar.getInstance();

                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH);
                int year = calendar.get(Calendar.YEAR);

                AlertDialog.Builder builderz = new AlertDialog.Builder(getContext(),R.style.internet_dialog);

                View view1 = inflater.inflate(R.layout.calendar,null);
                builderz.setView(view1);
                final WheelDayPicker dayPicker = view1.findViewById(R.id.wheelDayPicker);
                final WheelMonthPicker monthPicker = view1.findViewById(R.id.wheelMonthPicker);
                final WheelYearPicker yearPicker = view1.findViewById(R.id.wheelYearPicker);
                yearPicker.setYearEnd(Calendar.getInstance().get(Calendar.YEAR));

                builderz.setPositiveButton(getString(R.string.ok_normal), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        int day = dayPicker.getCurrentDay();
                        int month = monthPicker.getCurrentMonth();
                        int year = yearPicker.getCurrentYear();

                        String days = "";
                        String months = "";

                        if (day < 10) {
                            days = "0"+day;
                        } else {
                            days = String.valueOf(day);
                        }
                        if (month < 10) {
                            months = "0"+month;
                        } else {
                            months = String.valueOf(month);
                        }

                        String birthDate = days+"-"+months+"-"+year;
                        conf_birth.setText(birthDate);

                        Calendar currentDate = Calendar.getInstance();
                        Calendar birthD = Calendar.getInstance(Locale.CANADA);
                        birthD.set(Integer.valueOf(year), Integer.valueOf(month) - 1, Integer.valueOf(day));

                        Log.i("INFO ", " SELECTED DATE " + birthD.getTime());

                        long diffTime = currentDate.getTimeInMillis() - birthD.getTimeInMillis();

                        // the elapsed time read as a date since 1970 gives the age in years
                        Calendar delta = Calendar.getInstance();
                        delta.setTimeInMillis(diffTime);

                        Log.i("INFO ", " YEAR " + delta.get(Calendar.YEAR) );
                        // Compared in the reverse order with the same outcome; the under-16 branch
                        // below mirrors the one for birth.
                        if (conf_birth.getText().toString().equals(birth.getText().toString())) {
                            if (delta.get(Calendar.YEAR) - 1970 < 16) {
                                less16 = true;
                                txt_lay5.setVisibility(View.VISIBLE);
                                AlertDialog.Builder adb = new AlertDialog.Builder(getContext(),R.style.internet_dialog);
                                adb.setCancelable(false);
                                adb.setTitle(getString(R.string.warning_txt));
                                adb.setMessage(getString(R.string.minor_user_message));
                                adb.setPositiveButton(getString(R.string.ok_normal), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                adb.create().show();
                                checkOtherUser();
                            } else {
                                less16 = false;
                                other_user.setText("");
                                txt_lay5.setVisibility(View.GONE);
                                checkOtherUser();
                            }
                        } else {
                            less16 = false;
                            other_user.setText("");
                            txt_lay5.setVisibility(View.GONE);
                        }

                        dialogInterface.dismiss();
                    }
                });
                builderz.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Emptying the confirmation triggers checkConfBirth, which flags the dates
                        // as not matching unless birth is empty too.
                        conf_birth.setText("");
                    }
                });
                builderz.setCancelable(false);
                builderz.create().show();
                // Caps the date picker in the dialog layout at the moment read when the click
                // began.
                DatePicker mDatePicker = (DatePicker) view1.findViewById(R.id.datePicker);
                mDatePicker.setMaxDate(calendar.getTime().getTime());
            }
        });

        // Each watcher reacts only after the edit is applied, re-running the matching check.
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkName();
            }
        });

        surname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkSurname();
            }
        });

        birth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkBirth();
            }
        });

        conf_birth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkConfBirth();
            }
        });

        other_user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                checkOtherUser();
            }
        });

        // Long-press shows a tip for the field; returning true marks the press as handled so the
        // default long-press action doesn't also start.
        name.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                builder = new AlertDialog.Builder(getContext(),R.style.internet_dialog);

                builder.setTitle(getString(R.string.name_txt));
                builder.setMessage(R.string.name_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);

                builder.show();

                return true;
            }
        });

        surname.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                builder = new AlertDialog.Builder(getContext(),R.style.internet_dialog);

                builder.setTitle(getString(R.string.surname_txt));
                builder.setMessage(R.string.surname_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);

                builder.show();

                return true;
            }
        });

        birth.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                builder = new AlertDialog.Builder(getContext(),R.style.internet_dialog);

                builder.setTitle(getString(R.string.birth_txt));
                builder.setMessage(R.string.birth_tip);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);

                builder.show();

                return true;
            }
        });

        // The adult field's tip repeats the under-16 warning text.
        other_user.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                builder = new AlertDialog.Builder(getContext(),R.style.internet_dialog);

                builder.setTitle(getString(R.string.warning_txt));
                builder.setMessage(R.string.minor_user_message);
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok_normal), null);

                builder.show();

                return true;
            }
        });

        // Tapping yes fills that button and outlines no, so the pair acts as one toggle over
        // minor.
        minor_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minor_yes.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                minor_yes.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                minor = true;
                minor_no.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                minor_no.setTextColor(Color.WHITE);
            }
        });

        minor_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                minor_no.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
                minor_no.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                minor = false;
                minor_yes.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
                minor_yes.setTextColor(Color.WHITE);
            }
        });

        // Restores the earlier choice from the shared result when the view is rebuilt, using the
        // same styling as the two click handlers.
        if (regActivity.result.getMinor()) {
            minor_yes.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
            minor_yes.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            minor = true;
            minor_no.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
            minor_no.setTextColor(Color.WHITE);
        } else {
            minor_no.setBackgroundResource(R.drawable.filled_circle_buttonstyle);
            minor_no.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            minor = false;
            minor_yes.setBackgroundResource(R.drawable.unfilled_circle_buttonstyle);
            minor_yes.setTextColor(Color.WHITE);
        }


        return rootView;
    }

    /**
     * Click handler used while the form is incomplete: it marks each empty field and shows an
     * error sheet instead of submitting.
     */
    private View.OnClickListener resetNext3 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (visible) {
                if (!name_bool && name.getText().toString().equals("")) {
                    txt_lay1.setError(getString(R.string.field_not_empty));
                }
                if (!surname_bool && surname.getText().toString().equals("")) {
                    txt_lay2.setError(getString(R.string.field_not_empty));
                }
                if (!birth_bool && birth.getText().toString().equals("")) {
                    txt_lay3.setError(getString(R.string.field_not_empty));
                }
                // The confirmation is only demanded once it is enabled, which happens after birth
                // has a value.
                if (!conf_birth_bool && conf_birth.getText().toString().equals("") && conf_birth.isEnabled()) {
                    txt_lay4.setError(getString(R.string.field_not_empty));
                }
                if (!other_user_bool && other_user.getText().toString().equals("")) {

                        txt_lay5.setError(getString(R.string.field_not_empty));

                }

                // The sheet is shown whenever any flag is false or the confirmation is still
                // disabled.
                if (!name_bool || !surname_bool || !birth_bool || !other_user_bool || !conf_birth_bool || !conf_birth.isEnabled()) {
                    try {
                        // The earlier sheet is dismissed first so repeated taps don't stack
                        // sheets.
                        if (bottomSheetDialogFragment != null) {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                        Bundle bd1 = new Bundle();
                        bd1.putString("message",getString(R.string.fields_not_correct));
                        // The sheet receives the message, type 2 and a delay of 4000 through its
                        // arguments.
                        bd1.putInt("type",2);
                        bd1.putLong("delay",4000);
                        bottomSheetDialogFragment.setArguments(bd1);
                        bottomSheetDialogFragment.setCancelable(true);
                        // Any exception from building or showing the sheet is caught and ignored,
                        // so the click simply ends.
                        bottomSheetDialogFragment.show(getChildFragmentManager(),bottomSheetDialogFragment.getTag());
                    } catch (Exception e) {

                    }
                }
            }
        }
    };

    /**
     * Returns true when all required flags are set, adding the adult username to the required set
     * only when less16. Example: with less16 false, the name, surname and both date flags true and
     * other_user_bool false, it returns true.
     */
    private boolean checkFields() {
        if (less16) {
            if (!name_bool || !surname_bool || !birth_bool || !conf_birth_bool || !other_user_bool) {
                return false;
            } else {
                return true;
            }
        } else {
            if (!name_bool || !surname_bool || !birth_bool || !conf_birth_bool) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Restyles and rewires the shared next button from checkFields; setOnClickListener replaces
     * the previous handler, so only the latest outcome is active.
     */
    private void setNext() {
        if (visible) {
            if (checkFields()) {
                next.setBackgroundResource(R.drawable.login_buttonstyle);
                next.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Under 16 the adult username is verified remotely before anything is
                        // stored.
                        if (less16) {
                            check_progress.setVisibility(View.VISIBLE);
                            // Disabling next and clearing its text blocks repeat submissions while
                            // the spinner takes the label's place.
                            next.setEnabled(false);
                            next.setText("");

                            String deviceid = "";
                            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                            // The telephony device id is read only with READ_PHONE_STATE granted;
                            // otherwise, or when it returns null, the secure ANDROID_ID is sent.
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                if (telephonyManager.getDeviceId() != null) {
                                    deviceid = telephonyManager.getDeviceId();
                                } else {
                                    deviceid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                                }
                            } else {
                                deviceid = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                            }

                            // The request body is a JSON object with the keys username and
                            // deviceid.
                            Map<String, String> param = new HashMap<>();
                            param.put("username", other_user.getText().toString());
                            param.put("deviceid", deviceid);

                            JSONObject jsonObject = new JSONObject(param);
                            JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST, "https://verify.example/SerialManager/testminor", jsonObject,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            // The shared button is restored before the isAdded
                                            // check, so it is usable again even if the user has
                                            // left this page.
                                            check_progress.setVisibility(View.INVISIBLE);
                                            next.setText(next.getContext().getString(R.string.next_txt));
                                            next.setEnabled(true);
                                            // A step left while the check ran has nothing more to
                                            // show.
                                            if (!isAdded()) {
                                                return;
                                            }
                                            // Only an ok status stores the page's values and
                                            // advances; a missing status reads as an empty string
                                            // and counts as a rejection.
                                            if (response.optString("status").equals("ok")) {
                                                regActivity.result.setName(name.getText().toString());
                                                regActivity.result.setSurname(surname.getText().toString());
                                                regActivity.result.setBirth(birth.getText().toString());
                                                regActivity.result.setMinor(minor);
                                                regActivity.result.setAdultUsername(other_user.getText().toString());

                                                regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()+1);
                                            } else {
                                                // Marks the adult username invalid in red;
                                                // checkOtherUser resets the text to white on the
                                                // next edit.
                                                txt_lay5.setError(getString(R.string.invalid_username));
                                                other_user.setTextColor(getResources().getColor(R.color.error_line));
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network or server errors only restore the button; nothing is
                                    // shown to the user and the page stays where it is.
                                    Log.i("INFO "," error "+error);
                                    check_progress.setVisibility(View.INVISIBLE);
                                    next.setText(next.getContext().getString(R.string.next_txt));
                                    next.setEnabled(true);
                                }
                            });
                            MyVolleySingleton.getInstance(getContext()).addToRequestQueue(jor);
                        } else {
                            // At 16 or older the values go straight into the result with an empty
                            // adult username, which setUserVisibleHint later reads to decide
                            // whether to reveal the field.
                            regActivity.result.setName(name.getText().toString());
                            regActivity.result.setSurname(surname.getText().toString());
                            regActivity.result.setBirth(birth.getText().toString());
                            regActivity.result.setMinor(minor);
                            regActivity.result.setAdultUsername("");

                            regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem() + 1);
                        }
                    }
                });
            } else {
                // Incomplete form: plain style, and taps go to resetNext3 to show what is missing.
                next.setBackgroundResource(R.drawable.register_buttonstyle);
                next.setTextColor(Color.WHITE);
                next.setOnClickListener(null);
                next.setOnClickListener(resetNext3);
            }
        }
    }

    /**
     * Pager callback marking this page shown or hidden; showing it resets the shared next button
     * and spinner, then re-runs every check so setNext picks the right handler for this page's
     * data.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            check_progress.setVisibility(View.INVISIBLE);
            // Re-enables next in case an adult check that never answered left it disabled.
            next.setEnabled(true);
            visible = true;
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(null);
            // Installs the error handler first; the checks below replace it with the submit
            // handler once checkFields passes.
            next.setOnClickListener(resetNext3);

            checkName();
            checkSurname();
            checkBirth();
            checkConfBirth();
            checkOtherUser();

            // A saved non-empty adult username means the user was under 16 earlier, so the field
            // is shown again.
            if (!regActivity.result.getAdultUsername().equals("")) {
                txt_lay5.setVisibility(View.VISIBLE);
            }
        } else {
            // A hidden page stops validating, so watchers fired meanwhile leave the shared button
            // alone.
            visible = false;
        }
    }

    /**
     * Non-empty text is enough to pass; the empty-field error appears only while the field has
     * focus, otherwise it waits for resetNext3.
     */
    private void checkName() {
        if (visible) {
            if (!name.getText().toString().equals("")) {
                name_bool = true;
                txt_lay1.setErrorEnabled(false);
            } else {
                name_bool = false;
                if (name.isFocused()) {
                    txt_lay1.setError(getString(R.string.field_not_empty));
                }
            }
            setNext();
        }
    }

    private void checkSurname() {
        if (visible) {
            if (!surname.getText().toString().equals("")) {
                surname_bool = true;
                txt_lay2.setErrorEnabled(false);
            } else {
                surname_bool = false;
                if (surname.isFocused()) {
                    txt_lay2.setError(getString(R.string.field_not_empty));
                }
            }
            setNext();
        }
    }

    /**
     * Also resets the text colour that a rejected adult check turned red.
     */
    private void checkOtherUser() {
        if (visible) {
            other_user.setTextColor(Color.WHITE);
            if (!other_user.getText().toString().equals("")) {
                other_user_bool = true;
                txt_lay5.setErrorEnabled(false);
            } else {
                other_user_bool = false;
                if (other_user.isFocused()) {
                    txt_lay5.setError(getString(R.string.field_not_empty));
                }
            }
            setNext();
        }
    }

    /**
     * Hides the soft keyboard, since birth is filled from a dialog rather than by typing.
     */
    private void checkBirth() {
        if (visible) {


            View views = regActivity.getCurrentFocus();
            if (views != null) {
                InputMethodManager imm = (InputMethodManager) regActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(views.getWindowToken(), 0);
            }



            // A non-empty first date unlocks the confirmation; emptying it locks the confirmation
            // again.
            if (!birth.getText().toString().equals("")) {
                birth_bool = true;
                txt_lay3.setErrorEnabled(false);
                conf_birth.setEnabled(true);
                // Background tint lists exist only from API 21, so older devices keep the default
                // look.
                if (Build.VERSION.SDK_INT >= 21) {
                    conf_birth.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#c8e8e8e8")));
                }
            } else {
                birth_bool = false;
                if (birth.isFocused()) {
                    txt_lay3.setError(getString(R.string.field_not_empty));
                }

                conf_birth.setEnabled(false);

            }

            // Re-compares the dates because changing the first one can break or restore an earlier
            // match; two empty fields count as matching.
            if (birth.getText().toString().equals(conf_birth.getText().toString())) {
                conf_birth_bool = true;
                txt_lay4.setErrorEnabled(false);
            } else {
                conf_birth_bool = false;
                txt_lay4.setError(getString(R.string.dates_not_matching));
            }

            setNext();
        }
    }

    /**
     * Flags a mismatch at once, without the focus condition the empty-field checks use.
     */
    private void checkConfBirth() {
        if (visible) {
            if (conf_birth.getText().toString().equals(birth.getText().toString())) {
                conf_birth_bool = true;
                txt_lay4.setErrorEnabled(false);
            } else {
                conf_birth_bool = false;
                txt_lay4.setError(getString(R.string.dates_not_matching));
            }

            setNext();
        }
    }

    /**
     * Runs all checks on resume; they do nothing unless setUserVisibleHint has already marked the
     * page visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkName();
        checkSurname();
        checkBirth();
        checkConfBirth();
        checkOtherUser();

    }
}
