/*
 * Obtains one device location through Google Play services' fused provider and reports it to a
 * Detect callback, as onDetect with the fix or as onError. Construction builds and connects a
 * GoogleApiClient right away. onConnected then requests high-accuracy updates and starts a
 * timeout. Connection suspension, connection failure, a null location or the timeout report an
 * error. The isComplete and isError flags make error a no-op once an outcome is reported, and each
 * outcome disconnects the client.
 */
package ir.telritec.badpa.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GetGeolocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    /**
     * Milliseconds, so ten seconds; used as both the request's expiration and the timeout
     * handler's delay.
     */
    private final static long WAIT_TIME = 10000;

    private boolean isComplete;
    private boolean isError;

    private Context context;
    private Detect detect;
    private GoogleApiClient googleApiClient;

    public GetGeolocation(Detect detect, Context context){
        this.context = context;
        this.detect = detect;
        isComplete = false;
        isError = false;
        getLocation();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // If neither location permission is granted, nothing is requested and no timeout is
        // posted, so Detect gets no callback from this path.
        if(googleApiClient != null && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationRequest locationRequest;
            locationRequest = LocationRequest.create();
            locationRequest.setExpirationDuration(WAIT_TIME);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Removing the listener on the first update keeps the request one-shot, so
                    // later fixes are not delivered here.
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    if(location != null){
                        complete(location);
                    }else{
                        error();
                    }
                }
            });

            // Reports an error if no location arrived within the wait time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    error();
                }
            }, WAIT_TIME);
        }
    }

    /**
     * Sets isComplete before disconnecting, so a later timeout or connection callback finds it and
     * does nothing.
     */
    private void complete(Location location){
        isComplete = true;
        googleApiClient.disconnect();
        detect.onDetect(location);
    }

    private void error(){
        // Checking both flags makes onError fire at most once and never after onDetect, however
        // many failure paths run.
        if(!isComplete && !isError) {
            isError = true;
            googleApiClient.disconnect();
            detect.onError();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        error();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        error();
    }

    private void getLocation() {
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        googleApiClient.connect();
    }

    public interface Detect{
        void onDetect(Location location);
        void onError();
    }
}
