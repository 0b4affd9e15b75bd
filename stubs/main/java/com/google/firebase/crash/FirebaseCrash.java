// Plain stand-in for the Firebase SDK class FirebaseCrash (the crash report service can't be had
// here); not the SDK itself. Reports go to the device log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    /**
     * A null throwable is logged as such.
     */
    public static void report(Throwable throwable) {
        Log.e(TAG, "report: " + throwable, throwable);
    }
}
