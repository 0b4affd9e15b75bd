/*
 * Firebase calls onTokenRefresh when the registration token changes. The method reads the current
 * token, saves it through Utils, and then broadcasts it locally under LoginActivity.SIGN_BROADCAST
 * with the extra PUSH_TOKEN_ID.
 */
package ir.telritec.badpa.notificationhandler;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.telritec.badpa.activity.LoginActivity;
import ir.telritec.badpa.util.Utils;

/**
 * Stores every new push token and hands it to an open login or sign-up screen.
 */
public class InstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is saved before the broadcast, so it is kept even when no receiver is
        // registered; a local broadcast reaches only receivers inside this app.
        Utils.setToken(token, this);
        Intent intent = new Intent(LoginActivity.SIGN_BROADCAST);
        intent.putExtra("PUSH_TOKEN_ID", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
