/*
 * Shows the options dialog for a wreck pin: a green title and a three-entry list whose clicks are
 * handled by GalleryDialogAdapter, which also receives this controller. The open dialog is kept in
 * a field so that dismissGalleryDialog can close it. size and createItem read wreck data through
 * the shared Controller.
 */
package org.belrovan.android.mapview.pinoverlays;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.belrovan.android.gps.Waypoint;
import org.belrovan.android.mapview.AccidentFragment;
import org.belrovan.android.mapview.GalleryDialogAdapter;
import org.belrovan.android.utils.Typefaces;

public class WreckController {
    private  AlertDialog dialog;
    private static final String pre = "PinOverlay: ";
    private static final String tag = "belrovan2";
    private Controller pc_;
    private Context c_ = null;


    public WreckController(Context c, Controller pc) {
        pc_ = pc;
        c_ = c;
    }

    protected Waypoint createItem(int i) {
        return pc_.getWreck(i);
    }

    /**
     * Each call builds a new dialog and overwrites the stored one, so only the most recently shown
     * dialog can be dismissed through this controller.
     */
    public void showGalleryDialog(Waypoint item, AccidentFragment af){

        TextView tv = new TextView(c_);
        tv.setText("Opzioni incidenti");
        tv.setTypeface(Typefaces.get(c_, "Gotham-Bold"));
        tv.setTextSize(23);
        tv.setBackgroundColor(Color.GREEN);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        tv.setTextColor(Color.WHITE);
        tv.setHeight(100);


        final ListView gal = new ListView(c_);
        String[] values = new String[]{"Guarda percorso","Guarda Immagini","Upload Immagini"};
        ListAdapter adapter = new GalleryDialogAdapter(c_,android.R.layout.simple_list_item_1,values,item,af,this);
        gal.setAdapter(adapter);


        dialog = new AlertDialog.Builder(c_)
                .setCustomTitle(tv)
                .create();
        // The list fills the dialog body with zero spacing on every side.
        dialog.setView(gal,0,0,0,0);
        dialog.show();
    }

    /**
     * Clearing the field turns a second call, or a call before any dialog was shown, into a no-op.
     */
    public void dismissGalleryDialog(){
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public int size() {
        Log.v(tag, pre+"Size called, returning "+pc_.getWreckSize());
        return pc_.getWreckSize();
    }

}
