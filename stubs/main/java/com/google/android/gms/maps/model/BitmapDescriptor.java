// Plain stand-in for the Google Maps SDK class BitmapDescriptor (the map renderer can't be had
// here); not the SDK itself. It only names the image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
