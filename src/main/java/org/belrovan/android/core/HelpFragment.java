/*
 * Builds the help screen: onCreateView inflates the layout, applies a font loaded from the app's
 * assets to the title, link and version views, and makes the five link views follow their embedded
 * links. It shows an insurance entry only when the shared preferences hold a user id. Tapping that
 * entry opens a dialog whose positive button builds a URL from the stored user id and username and
 * opens it through a view intent. onActivityCreated then fills in the version text, so it relies
 * on onCreateView having already stored that view in the vname field.
 */
package org.belrovan.android.core;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrovan.android.R;

/**
* Classe che gestisce il layout della schermata aiuto*/
public class HelpFragment extends Fragment {

    /**
     * vname is read again later by setversion, while assicuration is only configured inside
     * onCreateView.
     */
    TextView vname, assicuration;



    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable
    ViewGroup container, @Nullable Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.help_fragment, container, false);

        ((TextView) rootView.findViewById(R.id.title)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) rootView.findViewById(R.id.link1)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) rootView.findViewById(R.id.link2)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) rootView.findViewById(R.id.link3)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) rootView.findViewById(R.id.link4)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        ((TextView) rootView.findViewById(R.id.link5)).setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));


        // Each call builds a new Typeface from the same asset file. The version view is kept in a
        // field so that setversion can write to it after the activity exists.
        vname = (TextView) rootView.findViewById(R.id.version);
        vname.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
        TextView vname_label = (TextView) rootView.findViewById(R.id.version_label);
        vname_label.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));


        ((TextView) rootView.findViewById(R.id.link1)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) rootView.findViewById(R.id.link2)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) rootView.findViewById(R.id.link3)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) rootView.findViewById(R.id.link4)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) rootView.findViewById(R.id.link5)).setMovementMethod(LinkMovementMethod.getInstance());

        assicuration = (TextView) rootView.findViewById(R.id.linkAssurance);



        // The dialog button reads this same private preferences file again, so both places see
        // whatever values are stored there at that moment.
        SharedPreferences sp = this.getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs",
                Context.MODE_PRIVATE);






        String user_id = sp.getString("user_id", "default");

        // A missing user_id comes back as the sentinel "default" and counts as not logged in; any
        // other stored value makes the insurance entry visible and clickable.
        if (!user_id.equals("default")) {

            //se l'utente è loggato
            assicuration.setVisibility(View.VISIBLE);
            assicuration.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "font/Bariol.ttf"));
            assicuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //vado a creare il link per inviare l'utente alla pagina di assicurazione
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    builder.setMessage(R.string.assicuration_text);
                    builder.setPositiveButton(R.string.active_link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // This branch reads the preferences with "" as the fallback, not the
                            // "default" sentinel used above.
                            String link = getString(R.string.assicuration_link);
                            String userId = getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs",
                                    Context.MODE_PRIVATE).getString("user_id", "");
                            String usr = getContext().getApplicationContext().getSharedPreferences("lightbringer2Prefs",
                                    Context.MODE_PRIVATE).getString("username", "");
                            // String.replace substitutes every occurrence of each placeholder, and
                            // Uri.encode percent-escapes reserved characters. For example, a
                            // template ending in ?id=sub1&name=sub2, with user id 42 and username
                            // "Ann B", gives ?id=42&name=Ann%20B.
                            link = link.replace("sub1",Uri.encode(userId));
                            link = link.replace("sub2",Uri.encode(usr));
                            // ACTION_VIEW on the parsed URI lets the system pick an app to open
                            // the link; if no activity can handle it, startActivity throws
                            // ActivityNotFoundException.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);


                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();


                }
            });

        } else {
            //se l'utente non è loggato non è attiva l'opzione di assicurazione
            assicuration.setVisibility(View.GONE);
            Log.e("LBBle", "nothasid");
        }
        return rootView;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In the fragment lifecycle this callback runs after onCreateView, so vname is already
        // assigned when setversion writes to it.
        setversion();

    }

    private void setversion() {
        try {
            // Flag 0 asks only for basic package data, and versionName is read from the app's own
            // manifest. If the lookup throws, the catch leaves the version view showing its layout
            // text.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            vname.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }




    /**
     * These three lifecycle overrides only delegate to the superclass and add no behaviour.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onResume() {
        super.onResume();
    }

}
