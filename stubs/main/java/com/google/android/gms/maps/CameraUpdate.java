// Plain stand-in for the Google Maps SDK class CameraUpdate (the map renderer can't be had here);
// not the SDK itself. Made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;

    /**
     * NaN keeps the current zoom.
     */
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        if (target == null) throw new NullPointerException("latLng must not be null");
        this.target = target;
        this.zoom = zoom;
    }

    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
