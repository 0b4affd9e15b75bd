// Plain stand-in for the Firebase SDK class FirebaseInstanceIdService (the push service can't be had
// here); not the SDK itself. The push host calls onTokenRefresh when a token is issued or changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
