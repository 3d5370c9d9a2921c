/*
 * Shows an array of labels as centred, styled text rows for one waypoint's gallery dialog. A click
 * on a row compares its label text: one label opens an image dialog for the waypoint's accident
 * id, another starts an upload on the fragment, and every click then dismisses the gallery dialog
 * through the controller.
 */
package org.belrovan.android.mapview;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.belrovan.android.R;
import org.belrovan.android.gps.Waypoint;
import org.belrovan.android.mapview.pinoverlays.WreckController;
import org.belrovan.android.utils.Typefaces;

public class GalleryDialogAdapter extends ArrayAdapter<String>{

	private Waypoint point;
	WreckController wc;
	AccidentFragment mapFrag;
	
	public GalleryDialogAdapter(Context context, int textViewResourceId,
			String[] objects, Waypoint point, 
			AccidentFragment mapFrag, 
			WreckController wc) {
		super(context, textViewResourceId, objects);
		this.point = point;
		this.wc=wc;
		this.mapFrag = mapFrag;
		
	}

	 @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // Cast the list view each item as a text view
		 
	        View iv = super.getView(position,convertView,parent);
	        
	        final Context context = this.getContext();
	        
	        // The cast needs the row layout given as textViewResourceId to be a TextView itself,
	        // which the base adapter has already filled with the label.
	        TextView tv = (TextView) iv;
	        
	        tv.setTypeface(Typefaces.get(context,"Gotham-Bold"));
	        tv.setTextColor(context.getResources().getColor(R.color.black));
	        tv.setTextSize(16);
	        tv.setGravity(Gravity.CENTER);
	        
	        
	        iv.setBackgroundResource(R.color.menu_color);
	        
	        iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The accident id is read from the waypoint when the row is clicked, not when
					// the row is built.
					int accidentId = point.getAccidentId();
					String selected = ((TextView)v).getText().toString();
					Log.v("belrovan2","Item Clicked "+selected);
					// Matching uses the shown text, so a changed label drops its action and any
					// other label only dismisses.
					if(selected.equals("Guarda Immagini") ){
						AccidentImageDialog dial = new AccidentImageDialog(context,accidentId);
						dial.show();
						
					}else if(selected.equals("Upload Immagini")){
						mapFrag.startUploadProcess(accidentId);
					}
					
					wc.dismissGalleryDialog();
					
				}
			});

	        return iv;
	    }

	
	
}
