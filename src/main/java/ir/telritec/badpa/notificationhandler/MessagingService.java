/*
 * Receives Firebase Cloud Messaging messages and passes each one to TaskHandler, and defines the
 * action names and extra keys that TaskHandler's local broadcasts and its launch intent use.
 */
package ir.telritec.badpa.notificationhandler;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {
    public static final String ACTION_ORDER = "REST_O_FCM";
    public static final String TAG_ORDER = "TAG_ORDER";
    public static final String ACTION_BALANCE = "REST_B_FCM";
    public static final String DATA = "DATA_";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // The null third argument makes TaskHandler take its RemoteMessage path.
        TaskHandler.handle(message,this,null);
    }
}
