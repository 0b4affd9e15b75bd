// Plain stand-in for the Google Maps SDK interface OnMapReadyCallback (the map renderer can't be
// had here); not the SDK itself.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
