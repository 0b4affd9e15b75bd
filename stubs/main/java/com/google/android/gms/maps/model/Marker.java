// Plain stand-in for the Google Maps SDK class Marker (the map renderer can't be had here); not the
// SDK itself. Made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }
}
