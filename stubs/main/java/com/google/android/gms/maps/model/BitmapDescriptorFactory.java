// Plain stand-in for the Google Maps SDK class BitmapDescriptorFactory (the map renderer can't be
// had here); not the SDK itself.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
