/*
 * Shows a read-only summary of the registration data held in the hosting RegistrationActivity's
 * result, then submits it to the server. When the pager makes the page visible, setUserVisibleHint
 * fills the summary views, opens a terms dialog that cannot be cancelled, turns the activity's
 * shared buttons into finalize and edit-profile buttons, and calls setNext to attach the submit
 * handler. Submitting runs an AsyncTask that converts the date, the units and the address on a
 * worker thread and posts them through HTTPPoster.registerUser. On the main thread it then uses
 * the response's central number and error code to decide whether to offer saving that number as a
 * contact. Saving may first need the WRITE_CONTACTS permission, requested with code 600, and the
 * number waits in gen_phone until onRequestPermissionsResult shows the same dialog. The paths that
 * complete registration end in finishRegistration, which stores the username and opens
 * BLEAssociationActivity.
 */
package org.belrovan.android.signin;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.belrovan.android.R;
import org.belrovan.android.ble.BLEAssociationActivity;
import org.belrovan.android.http.HTTPPoster;
import org.belrovan.android.utils.Constants;
import org.belrovan.android.utils.MyBottomSheetFragment;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.comunicationlibrary.serializableObject.Addres;

/**
 * Reads the registration data only through getters on regActivity.result and never writes to it,
 * so edits made on earlier pages show up the next time this page becomes visible.
 */
public class Signin13Fragment extends Fragment {

    /**
     * next and back are looked up in the activity's layout, not in this fragment's, so they are
     * the pager's shared bottom buttons. This page restyles them and replaces their click
     * listeners.
     */
    private Button next;
    private Button back;
    private Button edit;
    private TextView username;
    private TextView password;
    private TextView name;
    private TextView surname;
    private TextView birth;
    private TextView email;
    private TextView phone;
    private TextView contact_phone1;
    private TextView contact_phone2;
    private TextView contact_phone3;
    private TextView language;
    private TextView address;
    private TextView city;
    private TextView province;
    private TextView region;
    private TextView state;
    private TextView cap;
    private TextView gender;
    private TextView weight;
    private TextView height;
    private TextView minor;
    private TextView adult_username;
    private TextView pin;
    private TextView donor;
    private TextView transf;
    private TextView patologies;
    private TextView bradycardiac;
    private TextView allergies;
    private TextView medicines;
    private TextView surgery;
    private TextView blood_type;
    /**
     * Holds the central number between the permission request in setNext and
     * onRequestPermissionsResult. It stays null until a WRITE_CONTACTS request is made, and the
     * result handler shows the save dialog only when it is set.
     */
    private String gen_phone;
    /**
     * Set true each time the page becomes visible and false when it is hidden. setNext installs
     * the submit listener only while it is true.
     */
    private boolean visible =false;
    private RelativeLayout contact_phone2_lay;
    private RelativeLayout contact_phone3_lay;
    private RelativeLayout adult_lay;
    private RelativeLayout pin_lay;
    /**
     * Hosting activity, cast in onCreateView. Its result holds the collected data and its mPager
     * drives navigation, so this fragment works only inside RegistrationActivity.
     */
    private RegistrationActivity regActivity;
    /**
     * Holds the most recently shown bottom message. Both createBottomMessage and the terms dialog
     * overwrite it, and the terms dialog dismisses the previous one before showing its own.
     */
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    /**
     * Holds the terms dialog that is rebuilt on each visible pass of setUserVisibleHint. Its
     * buttons dismiss it through this field, so they act on the newest dialog.
     */
    private android.support.v7.app.AlertDialog dial;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The summary views are only looked up here. They are filled later in setUserVisibleHint,
        // because the data can still change on earlier pages after this view exists.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.signin_thirteenth, container, false);
        regActivity = (RegistrationActivity) getActivity();
        next = (Button) getActivity().findViewById(R.id.next_signin_btn);
        back = (Button) getActivity().findViewById(R.id.back_signin_btn);
        edit = (Button) root.findViewById(R.id.edit_sum_btn);
        // The asset font is applied only to the edit button; every other view keeps the typeface
        // from the layout.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "font/Bariol.ttf");
        edit.setTypeface(font);
        // The edit listener is attached whenever the view is created, including before the page
        // is first shown.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the shared next button, which setUserVisibleHint turned into the
                // finalize button, before jumping to the first page. The back listener set in
                // setUserVisibleHint does the same.
                next.setEnabled(true);
                next.setText(getString(R.string.next_txt));
                regActivity.mPager.setCurrentItem(0);
            }
        });
        username = (TextView) root.findViewById(R.id.final_username);
        password = (TextView) root.findViewById(R.id.final_password);
        name = (TextView) root.findViewById(R.id.final_name);
        surname = (TextView) root.findViewById(R.id.final_surname);
        birth = (TextView) root.findViewById(R.id.final_birth);
        email = (TextView) root.findViewById(R.id.final_email);
        phone = (TextView) root.findViewById(R.id.final_phone);
        contact_phone1 = (TextView) root.findViewById(R.id.final_contact_phone1);
        contact_phone2 = (TextView) root.findViewById(R.id.final_contact_phone2);
        contact_phone3 = (TextView) root.findViewById(R.id.final_contact_phone3);
        address = (TextView) root.findViewById(R.id.final_address);
        city = (TextView) root.findViewById(R.id.final_city);
        province = (TextView) root.findViewById(R.id.final_province);
        region = (TextView) root.findViewById(R.id.final_region);
        state = (TextView) root.findViewById(R.id.final_state);
        cap = (TextView) root.findViewById(R.id.final_cap);
        gender = (TextView) root.findViewById(R.id.final_gender);
        weight = (TextView) root.findViewById(R.id.final_weight);
        height = (TextView) root.findViewById(R.id.final_height);
        minor = (TextView) root.findViewById(R.id.final_minor);
        language = (TextView) root.findViewById(R.id.final_contact_language);
        adult_username = (TextView) root.findViewById(R.id.final_adult);
        pin = (TextView) root.findViewById(R.id.final_pin);

        // These rows wrap optional values, and setUserVisibleHint shows or hides each row as a
        // whole.
        contact_phone2_lay = (RelativeLayout) root.findViewById(R.id.cont_phone2_lay);
        contact_phone3_lay = (RelativeLayout) root.findViewById(R.id.cont_phone3_lay);
        adult_lay = (RelativeLayout) root.findViewById(R.id.adult_lay);
        pin_lay = (RelativeLayout) root.findViewById(R.id.pin_lay);

        return root;
    }

    /**
     * Turns the shared next button into the submit action. It is called only from
     * setUserVisibleHint, right after visible is set, so the check passes there. Each call
     * replaces the previous click listener.
     */
    private void setNext(){
        if(visible){
            next.setBackgroundResource(R.drawable.edit_buttonstyle);
            next.setTextColor(Color.WHITE);
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once, so a second tap cannot start another registration while
                    // the request runs. It is enabled again only by the edit or back listeners, or
                    // when the page becomes visible again.
                    next.setEnabled(false);
                    // A new AsyncTask is built on every click, because a task object can be
                    // executed only once.
                    AsyncTask<Void,Void,LoginResponse> register = new AsyncTask<Void, Void, LoginResponse>() {
                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(LoginResponse loginResponse) {
                            // onPostExecute runs on the main thread, so the dialogs, toasts and
                            // bottom messages below can touch the UI. The error code is read
                            // first, but it matters only when a central number came back and is
                            // not yet among the contacts.
                            int error = loginResponse.getError().getValue();
                            // Without a central number there is nothing to save, so registration
                            // ends here whatever the error code is.
                            if(loginResponse.getCentral()!=null){
                                // Every '@' is removed, the same way the summary strips it from
                                // phone numbers; for example "12@34" becomes "1234".
                                final String central_phone = loginResponse.getCentral().replaceAll("@","");
                               // contactExists returns false when READ_CONTACTS is not granted. In
                               // that case the code goes on to offer the insert even if the number
                               // is already stored.
                               if(contactExists(getActivity(),central_phone)){
                                   finishRegistration();
                               }else{
                                   // Error 0 offers to save the central number. Error 6 shows a
                                   // cancelable type 2 message for 4000 ms and stays on this page.
                                   // Any other code shows nothing, and the next button stays
                                   // disabled from the click.
                                   switch (error){
                                       case 0:
                                           // Without WRITE_CONTACTS the number is kept in
                                           // gen_phone and the permission is requested with code
                                           // 600, and no dialog is shown here. The same dialog is
                                           // built later in onRequestPermissionsResult once the
                                           // result arrives.
                                           if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                               Log.w("LBBle", "registering into rubrica2");
                                               gen_phone = central_phone;
                                               ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CONTACTS},
                                                       600);
                                           }else{
                                               // The dialog cannot be cancelled, so the user must
                                               // answer, and either button ends in
                                               // finishRegistration.
                                               android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext(),R.style.internet_dialog);
                                               alertDialogBuilder.setTitle(getString(R.string.belrovan));
                                               alertDialogBuilder.setMessage(getString(R.string.central_phone_message));
                                               alertDialogBuilder.setCancelable(false);
                                               alertDialogBuilder.setPositiveButton(getString(R.string.ok_normal),
                                                       new DialogInterface.OnClickListener() {
                                                           public void onClick(DialogInterface dialog,int id) {

                                                               // rawContactInsertIndex is 0, the position of the
                                                               // raw contact insert in the batch. Both data rows
                                                               // use it as a back reference, so the provider fills
                                                               // RAW_CONTACT_ID with the id that the first insert
                                                               // produced, all within one applyBatch.
                                                               ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                                               int rawContactInsertIndex = operations.size(); // Get the current index here and use below.

                                                               // A null account type and name create the raw
                                                               // contact without any sync account.
                                                               operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                                                                       .withValue(RawContacts.ACCOUNT_TYPE, null)
                                                                       .withValue(RawContacts.ACCOUNT_NAME, null)
                                                                       .build());

                                                               // The phone row carries the central number with its
                                                               // '@' characters already removed.
                                                               operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                                       .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                                                       .withValue(ContactsContract.Data.MIMETYPE,
                                                                               ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                                                       .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, central_phone)
                                                                       .build());

                                                               // The display name comes from a fixed string
                                                               // resource, not from anything in the response.
                                                               operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                                       .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                                                       .withValue(ContactsContract.Data.MIMETYPE,
                                                                               ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                                                       .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getString(R.string.central_phone_txt))
                                                                       .build());

                                                               // A failed batch is logged and reported by the toast.
                                                               // The success message and the navigation below still
                                                               // run.
                                                               boolean contactSaved = false;
                                                               try {
                                                                   getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                                                                   contactSaved = true;
                                                               } catch (RemoteException e) {
                                                                   e.printStackTrace();
                                                               } catch (OperationApplicationException e) {
                                                                   e.printStackTrace();
                                                               }
                                                               Toast.makeText(getContext(), getString(contactSaved ? R.string.contacts_ok : R.string.contacts_fail), Toast.LENGTH_LONG).show();
                                                               finishRegistration();

                                                           }
                                                       });


                                               // Declining skips the contact insert and still
                                               // completes registration.
                                               alertDialogBuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()     {
                                                   public void onClick(DialogInterface dialog,int id) {
                                                       final MyBottomSheetFragment bottomSheetDialogFragment = new MyBottomSheetFragment();
                                                       finishRegistration();
                                                   }
                                               });

                                               android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                                               // show alert
                                               alertDialog.show();
                                           }
                                           break;
                                       case 6:
                                           createBottomMessage(2,4000,true,getString(R.string.error_registration));
                                           break;
                                       default:
                                           break;
                                   }
                               }
                            }else {
                                finishRegistration();
                            }
                        }

                        @Override
                        protected LoginResponse doInBackground(Void... params) {
                            // Builds the request on a worker thread from regActivity.result. The
                            // address fields map across to different names: state goes to country,
                            // province to stateprovincecounty, region to line2 and cap to
                            // ziporpostcode.
                            Addres addres = new Addres();
                            addres.setLine1(regActivity.result.getAddress());
                            addres.setCity(regActivity.result.getCity());
                            addres.setCountry(regActivity.result.getState());
                            addres.setZiporpostcode(regActivity.result.getCap());
                            addres.setStateprovincecounty(regActivity.result.getProvince());
                            addres.setLine2(regActivity.result.getRegion());
                            // The single address is sent in a map under the key "casa1".
                            HashMap<String,Addres> addresHashMap = new HashMap<String, Addres>();
                            addresHashMap.put("casa1",addres);
                            // The birth date is parsed as day-month-year with dashes in UTC, so
                            // the milliseconds sent mark midnight UTC of that day whatever the
                            // device's time zone. If parsing fails, the stack trace is printed and
                            // data keeps the current time from new Date().
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
                            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date data = new Date();
                            try {
                                data = simpleDateFormat.parse(regActivity.result.getBirth());

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Weight is expected as "number unit", split on one space, with a
                            // comma or a dot as the decimal mark. Exactly "Kg" is used as it is;
                            // any other unit divides the number by 2.2046, so "165,3 lb" gives
                            // 165.3 / 2.2046 ≈ 74.98.
                            double w_kg =0.0;
                            if (!regActivity.result.getWeight().split(" ")[1].equals("Kg")){
                                w_kg = Double.parseDouble(regActivity.result.getWeight().split(" ")[0].replace(",","."))/2.2046;
                            }else{
                                w_kg = Double.valueOf(regActivity.result.getWeight().split(" ")[0].replace(",","."));
                            }
                            // An empty height is sent as 0.0. Otherwise exactly "cm" is used as it
                            // is, and any other unit divides the number by 0.032808, so "5,9 ft"
                            // gives 5.9 / 0.032808 ≈ 179.83.
                            double h_cm = 0.0;
                            if(!regActivity.result.getHeight().equals("")){
                                if (!regActivity.result.getHeight().split(" ")[1].equals("cm")){
                                    h_cm = Double.parseDouble(regActivity.result.getHeight().split(" ")[0].replace(",","."))/0.032808;
                                }else{
                                    h_cm = Double.valueOf(regActivity.result.getHeight().split(" ")[0].replace(",","."));
                                }
                            }
                            // Only the exact string "Male" becomes "M"; every other value,
                            // including an empty one, becomes "F". The summary uses the same test
                            // to choose its label.
                            String sex;
                            if(regActivity.result.getGender().equals("Male")){
                                sex= "M";
                            }else{
                                sex = "F";
                            }
                            // Always sends three emergency numbers in a fixed order. They go out
                            // as stored, without the '@' removal the summary applies for display,
                            // and an empty slot is sent as its stored string.
                            ArrayList<String> e_numbers = new ArrayList<>();
                            e_numbers.add(0,regActivity.result.getContactPhone1());
                            e_numbers.add(1,regActivity.result.getContactPhone2());
                            e_numbers.add(2,regActivity.result.getContactPhone3());
                            // The birth date goes as epoch milliseconds, and height and weight go
                            // as String.valueOf of the doubles, at full precision. The activity
                            // type is the name of the Constants.activity_type constant at the
                            // stored position, so that position must fall within the enum's range.
                            // The literal empty strings, false flags and -1 values are passed
                            // unchanged.
                            return HTTPPoster.registerUser(getContext(),regActivity.result.getName(),regActivity.result.getSurname(),regActivity.result.getPhone(),regActivity.result.getMail(),data.getTime(),"","","","",false,sex,String.valueOf(h_cm),String.valueOf(w_kg),regActivity.result.getUsername(),regActivity.result.getPassword(),addresHashMap,regActivity.result.getActivation(),e_numbers,-1,-1,regActivity.result.getPin(),false,false,regActivity.result.getMinor(),regActivity.result.getAdultUsername(),false,"",regActivity.result.getLanguage(),Constants.activity_type.values()[regActivity.result.getActivityPosition()].name(),regActivity.result.getFrequencenumber(),regActivity.result.getObjStepsnumber());
                        }
                    };
                    register.execute();
                }
            });
        }
    }



    /**
     * Looks the number up through the contacts provider's PhoneLookup filter. It returns false
     * without READ_CONTACTS, and true as soon as the cursor has at least one row. The finally
     * block closes the cursor on both outcomes.
     */
    public boolean contactExists(Context context, String number) {
        /// number is the phone number
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // The number is encoded before it is appended as a path segment, so characters such as '+'
        // or spaces cannot break the URI.
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 600 is the request code used in setNext; results for any other code pass through this
        // method untouched.
        if(requestCode==600){
            // The dialog is shown only when permission was granted and a number was saved in
            // gen_phone. A denied or empty result shows the failure toast and then continues
            // with the success navigation.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && gen_phone!=null) {
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getContext(),R.style.internet_dialog);
                alertDialogBuilder.setTitle(getString(R.string.belrovan));
                alertDialogBuilder.setMessage(getString(R.string.central_phone_message));
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(getString(R.string.ok_normal),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {

                                // Builds the same three-row batch as in setNext. The number comes
                                // from gen_phone, because this callback runs outside the
                                // AsyncTask, where central_phone lived.
                                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                                int rawContactInsertIndex = operations.size(); // Get the current index here and use below.

                                operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                                        .withValue(RawContacts.ACCOUNT_TYPE, null)
                                        .withValue(RawContacts.ACCOUNT_NAME, null)
                                        .build());

                                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, gen_phone)
                                        .build());

                                operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, getString(R.string.central_phone_txt))
                                        .build());

                                // As in setNext, a failed batch is logged and reported by the
                                // toast, and success navigation still follows.
                                boolean contactSaved = false;
                                try {
                                    getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                                    contactSaved = true;
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (OperationApplicationException e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(getContext(), getString(contactSaved ? R.string.contacts_ok : R.string.contacts_fail), Toast.LENGTH_LONG).show();
                                finishRegistration();

                            }
                        });


                // As in setNext, declining skips the insert but still completes registration.
                alertDialogBuilder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()     {
                    public void onClick(DialogInterface dialog,int id) {
                        MyBottomSheetFragment bottomSheetDialogFragment = new MyBottomSheetFragment();
                        finishRegistration();
                    }
                });

                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                // show alert
                alertDialog.show();
            }
            else{
                Toast.makeText(getContext(),getString(R.string.contacts_fail), Toast.LENGTH_LONG).show();
                finishRegistration();
            }
        }

    }
    /**
     * Ends every branch that ends registration: the success message, the saved username and, after
     * 2500 ms, BLEAssociationActivity in place of this screen.
     */
    private void finishRegistration(){
        // Type 0 with a 2000 ms delay, cancelable; the failure messages in this file use type 2.
        createBottomMessage(0,2000,true,getString(R.string.signed_ok));
        // Writes to the private preferences file "lightbringer2Prefs" through the application
        // context.
        SharedPreferences sharedPreferences = getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs", Context.MODE_PRIVATE);
        // The username is taken from the summary view that setUserVisibleHint filled from
        // regActivity.result, not read from the result again.
        sharedPreferences.edit().putString("username", username.getText().toString()).apply();
        // The username is saved before the activity finishes, so the next screen can read it under
        // the "username" key. The 2500 ms delay is longer than the 2000 ms message delay, so the
        // message is shown before the activity is replaced.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Passes the "skip" extra as 0. finish() then removes the registration activity,
                // so pressing back does not return to the form. The fragment must still be
                // attached when the delay ends, because getContext() and getActivity() are used
                // here.
                Intent intent = new Intent(getContext(), BLEAssociationActivity.class);
                intent.putExtra("skip",0);
                getActivity().startActivity(intent);
                getActivity().finish();
            }
        },2500);
    }

    /**
     * Shows a MyBottomSheetFragment whose message, type and delay travel in its arguments under
     * the keys "message", "type" and "delay". It is shown through the activity's support fragment
     * manager, and the new instance replaces the field without dismissing the previous one.
     */
    public void createBottomMessage(int type, long delay,boolean cancelable, String message){
        bottomSheetDialogFragment = new MyBottomSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("message",message);
        bundle.putInt("type",type);
        bundle.putLong("delay",delay);
        bottomSheetDialogFragment.setArguments(bundle);
        bottomSheetDialogFragment.setCancelable(cancelable);
        bottomSheetDialogFragment.show(regActivity.getSupportFragmentManager(),
                bottomSheetDialogFragment.getTag());
    }
    @Override
    public  void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity()!=null && isAdded()){
            username.setText(regActivity.result.getUsername());
            password.setText(regActivity.result.getPassword());
            name.setText(regActivity.result.getName());
            surname.setText(regActivity.result.getSurname());
            birth.setText(regActivity.result.getBirth());
            email.setText(regActivity.result.getMail());
            // '@' is removed from phone numbers for display only; the stored values keep it.
            phone.setText(regActivity.result.getPhone().replace("@",""));
            contact_phone1.setText(regActivity.result.getContactPhone1().replace("@",""));
            // An empty second or third contact number hides its whole row. A non-empty one makes
            // the row visible again, since an earlier showing may have hidden it.
            if(regActivity.result.getContactPhone2().equals("")){
                contact_phone2_lay.setVisibility(View.GONE);
            }else{
                contact_phone2_lay.setVisibility(View.VISIBLE);
                contact_phone2.setText(regActivity.result.getContactPhone2().replace("@",""));
            }
            if(regActivity.result.getContactPhone3().equals("")){
                contact_phone3_lay.setVisibility(View.GONE);
            }else{
                contact_phone3_lay.setVisibility(View.VISIBLE);
                contact_phone3.setText(regActivity.result.getContactPhone3().replace("@",""));
            }

            address.setText(regActivity.result.getAddress());
            city.setText(regActivity.result.getCity());
            province.setText(regActivity.result.getProvince());
            region.setText(regActivity.result.getRegion());
            state.setText(regActivity.result.getState());
            cap.setText(regActivity.result.getCap());
            // The same exact "Male" test as in doInBackground chooses the gender label.
            if (regActivity.result.getGender().equals("Male")){
                gender.setText(getString(R.string.male_txt));
            }
            else{
                gender.setText(getString(R.string.female_txt));
            }
            weight.setText(regActivity.result.getWeight());
            height.setText(regActivity.result.getHeight());
            if(regActivity.result.getMinor()) {
                minor.setText(getString(R.string.yes));
            }
            else {
                minor.setText(getString(R.string.no));
            }
            // Five locale codes map to fixed language names. Any other code leaves whatever text
            // the view already had, from the layout or from an earlier showing.
            if(regActivity.result.getLanguage().equals("it_IT"))
                language.setText("Italiano");
            else
                if(regActivity.result.getLanguage().equals("en_US"))
                    language.setText("English");
            else
                    if(regActivity.result.getLanguage().equals("es_ES"))
                        language.setText("Español");
            else
                        if(regActivity.result.getLanguage().equals("fr_FR"))
                            language.setText("Français");
            else
                            if(regActivity.result.getLanguage().equals("de_DE"))
                                language.setText("Deutsch");


            // The adult row appears only when an adult username was entered.
            if(!regActivity.result.getAdultUsername().equals("")){
                adult_lay.setVisibility(View.VISIBLE);
                adult_username.setText(regActivity.result.getAdultUsername());
            }else{
                adult_lay.setVisibility(View.GONE);
            }
            //no mode standard > true so show pin
            if(!regActivity.result.isStandard()){
                pin_lay.setVisibility(View.VISIBLE);
                pin.setText((regActivity.result.getPin()));
            }else{
                pin_lay.setVisibility(View.GONE);
            }


            // The terms dialog is rebuilt on each showing and cannot be cancelled, so the user
            // must either accept with the switch on or go back a page.
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getContext());
            final View view = getLayoutInflater().inflate(R.layout.security_view, null);
            dialogBuilder.setView(view);
            ((SwitchCompat)view.findViewById(R.id.switch1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The thumb tint follows the switch state, with one colour when it is checked
                    // and another when it is not.
                    if (b){
                        ((SwitchCompat)view.findViewById(R.id.switch1)).setThumbTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50")));
                    }else{
                        ((SwitchCompat)view.findViewById(R.id.switch1)).setThumbTintList(ColorStateList.valueOf(Color.parseColor("#C62828")));
                    }
                }
            });
            ((TextView) view.findViewById(R.id.privacy_link)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView) view.findViewById(R.id.terms_link)).setMovementMethod(LinkMovementMethod.getInstance());

            ((Button)view.findViewById(R.id.next_security)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the switch off, the dialog stays open and a type 2 terms message is
                    // shown for 3000 ms in this fragment's child fragment manager, after any
                    // earlier bottom message is dismissed. Any exception while showing it is
                    // logged and ignored.
                    if (!((SwitchCompat)view.findViewById(R.id.switch1)).isChecked()){
                        try{
                            //bottom message
                        if (bottomSheetDialogFragment != null)
                        {
                            bottomSheetDialogFragment.dismiss();
                            bottomSheetDialogFragment = null;
                        }
                        bottomSheetDialogFragment = new MyBottomSheetFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", getString(R.string.terms_not_accepted));
                            bundle.putInt("type", 2);
                            bundle.putLong("delay", 3000);
                            bottomSheetDialogFragment.setArguments(bundle);
                            bottomSheetDialogFragment.setCancelable(true);
                            bottomSheetDialogFragment.show(getChildFragmentManager(), bottomSheetDialogFragment.getTag());
                    }
                        catch(Exception x){
                            Log.w("warning",x);
                        }
                }
                    else{

                        // Accepting only closes the dialog; registration is submitted later with
                        // the finalize button.
                        dial.dismiss();
                    }
                }
            });
            ((Button)view.findViewById(R.id.back_security)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves the pager back one page and closes the dialog, so declining the terms
                    // leaves this page.
                    regActivity.mPager.setCurrentItem(regActivity.mPager.getCurrentItem()-1);
                    dial.dismiss();
                }
            });



                dialogBuilder.setCancelable(false);
                dial = dialogBuilder.create();
                dial.show();
                // Sets the window size and background after show(), so the dialog wraps its
                // content and sits on a transparent background.
                dial.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dial.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


            //setting up bottom buttons
            visible = true;
            // The shared next button becomes the finalize button and is enabled again, which
            // undoes the disable left by an earlier submit.
            next.setText(getString(R.string.finalize_txt));
            next.setEnabled(true);
            // The shared back button is restyled as an edit-profile button. Like the edit button,
            // it resets next and jumps to the first page.
            back.setBackground(getResources().getDrawable(R.drawable.login_buttonstyle));
            back.setText(getString(R.string.edit_profile_txt));
            back.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next.setEnabled(true);
                    next.setText(getString(R.string.next_txt));
                    regActivity.mPager.setCurrentItem(0);
                }
            });
            // setNext is called last, after visible has been set true, so it attaches the submit
            // listener to the finalize button.
            setNext();
        }
        else
            visible = false;
    }
}
