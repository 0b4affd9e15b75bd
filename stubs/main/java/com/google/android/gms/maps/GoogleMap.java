// Plain stand-in for the Google Maps SDK class GoogleMap (the map renderer can't be had here); not
// the SDK itself. It keeps the camera and the markers and calls its listeners, but draws nothing.
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private boolean myLocationEnabled;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    GoogleMap() {
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Moves the camera at once; the camera-change listener hears of it on the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(cameraPosition);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        final CameraPosition moved = cameraPosition;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(moved);
            }
        });
    }

    /**
     * The plain surface has no frames to animate: the camera ends where moveCamera would put it.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    /**
     * For hosts and tests: the markers now on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * For hosts and tests: a tap on a marker that is on the map. Returns whether the listener
     * consumed it.
     */
    public boolean clickMarker(Marker marker) {
        return markers.contains(marker) && onMarkerClickListener != null
                && onMarkerClickListener.onMarkerClick(marker);
    }

    /**
     * For hosts and tests: a my-location fix, heard by the listener only while my-location is on.
     */
    public void updateMyLocation(Location location) {
        if (myLocationEnabled && onMyLocationChangeListener != null)
            onMyLocationChangeListener.onMyLocationChange(location);
    }
}
