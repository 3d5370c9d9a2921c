/*
 * Draws the route held by the shared Controller as a single polyline on the map of an
 * AccidentFragment, replacing the line from the previous call. draw collects the points right
 * away, adds the line once the map is ready, and keeps the returned Polyline so that the next draw
 * or update can remove it first.
 */
package org.belrovan.android.mapview.pinoverlays;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.belrovan.android.gps.Waypoint;
import org.belrovan.android.mapview.AccidentFragment;

public class RouteController {

    private static final String pre = "RouteOverlay: ";
    private static final String tag = "belrovan";
    private Controller pc_;
    private Polyline poly;


    public RouteController( Controller pc) {
        pc_ = pc;
    }

    protected Waypoint createItem(int i) {
        return pc_.getRouteItem(i);
    }

    public void draw(AccidentFragment af){
        // The old line is removed before the new one is built, so repeated updates do not stack
        // routes on the map.
        if (poly!=null){
            poly.remove();
        }

        try {
            final PolylineOptions o = new PolylineOptions();
            for (int i = 0; i< pc_.getRouteSize();i++){
                o.add(pc_.getRouteItem(i).getPoint_());
            }
            af.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    poly = googleMap.addPolyline(o);
                }
            });
        } catch (IndexOutOfBoundsException e) {
            Log.w(tag, pre+"IndexOutOfBoundsException drawing RouteTracker Elements");
        }


    }

    public int size() {
        Log.v(tag, pre+"Size called, returning "+pc_.getRouteSize());
        return pc_.getRouteSize();
    }

    public void update(AccidentFragment af){
        draw(af);
    }
}
