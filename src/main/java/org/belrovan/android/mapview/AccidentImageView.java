package org.belrovan.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.belrovan.android.utils.Typefaces;

public class AccidentImageView extends GridView {

    public AccidentImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the empty view is a text view showing the download status
    @Override
    public void setEmptyView(View emptyView){
        super.setEmptyView(emptyView);
        // The empty view has to be a TextView, or this cast throws.
        TextView emptyView2 = (TextView) emptyView;
        emptyView2.setTypeface(Typefaces.get(getContext(),"Gotham-Light"));
        ListAdapter tmp = getAdapter();

        // state 0: images still being downloaded
        if (tmp == null || ((ImageAdapter) tmp).getState() == 0) {
            emptyView2.setText("Download immagini...");
        }
    }

    // manage two conditions: either there is no image to be displayed
    // or the server connection is down
    @Override
    protected void handleDataChanged(){
        super.handleDataChanged();

        Log.v("belrovan2","handleDataChanged()");

        // This needs an empty view and an ImageAdapter. States other than 1 and 3 leave the text
        // unchanged.
        TextView et = (TextView) getEmptyView();
        ImageAdapter adapter = (ImageAdapter) getAdapter();
        if (adapter.getState() == 1) {
            et.setText("Nessun immagine disponibile.");
        } else if (adapter.getState() == 3) {
            et.setText("Connessione al server fallita.");
        }

        // postInvalidate can be called off the UI thread.
        postInvalidate();
    }

}
