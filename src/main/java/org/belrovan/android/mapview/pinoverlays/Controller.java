package org.belrovan.android.mapview.pinoverlays;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.belrovan.android.gps.Waypoint;
import org.belrovan.android.mapview.AccidentFragment;
import org.belrovan.android.mapview.Cache;

/**
 * Holds the route points and the wrecks shown on an AccidentFragment, and answers taps on wrecks.
 */
public class Controller {

    private final AccidentFragment af_;
    private final List<Waypoint> route_ = new ArrayList<>();
    private final List<Waypoint> wrecks_ = new ArrayList<>();
    private Cache cache_;

    public Controller(AccidentFragment af) {
        af_ = af;
    }

    public void setCache(Cache cache) {
        cache_ = cache;
    }

    /**
     * A tap on a wreck either hands its accident id back to the activity that asked for one, or
     * opens the wreck's options. Returns false for a marker that is no wreck.
     */
    public boolean onWreckTap(Marker marker) {
        for (Waypoint wreck : wrecks_) {
            if (wreck.getPoint_().equals(marker.getPosition())) {
                if (af_.isLookingForWreckId()) {
                    af_.setWreckId(wreck.getAccidentId());
                } else {
                    new WreckController(af_.getActivity(), this).showGalleryDialog(wreck, af_);
                }
                return true;
            }
        }
        return false;
    }

    public Waypoint getRouteItem(int i) {
        return route_.get(i);
    }

    public int getRouteSize() {
        return route_.size();
    }

    public Waypoint getWreck(int i) {
        return wrecks_.get(i);
    }

    public int getWreckSize() {
        return wrecks_.size();
    }
}
