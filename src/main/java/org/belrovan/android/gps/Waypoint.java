package org.belrovan.android.gps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A point on the map, with the id of the accident it belongs to.
 */
public class Waypoint {

    private final LatLng point_;
    private final int accidentId;

    public Waypoint(LatLng point, int accidentId) {
        this.point_ = point;
        this.accidentId = accidentId;
    }

    public LatLng getPoint_() {
        return point_;
    }

    public int getAccidentId() {
        return accidentId;
    }
}
