/*
 * Push handling is tested end to end: payloads made with note and filled with fields go through
 * push, and the tests then check the open screen, the posted notification and the shown balance.
 * Orders are set up through the fake backend and the REST helper call, and the first test also
 * uses call to copy driver fields from the stored order into its payload. The token tests run
 * InstanceIdService and LaunchActivity and compare the token kept by Utils, the one on the saved
 * user and the one the backend received.
 */
package ir.telritec.badpa;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.activity.LoginActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.notificationhandler.InstanceIdService;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.util.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J23 (push messages) and J25 (push token). */
public class PushJobsTest extends ClientSteps {

    @Test
    public void orderStatusPushNotifiesAndUpdatesTheOpenOrder() throws Exception {
        UserModel user = signIn("09120009201", "سارا محمدی", 0);
        String code = order(user);
        final MainActivity main = open(MainActivity.class, null).get();
        waitFor(() -> texts(main).contains("خیابان انقلاب"));
        // The order is opened from the main screen's list by its street text.
        tap(root(main), "خیابان انقلاب");
        final RequestActivity request = nextScreen(RequestActivity.class).get();
        waitFor(() -> texts(request).contains("در حال یافتن گوبابا، لطفا اندکی صبر کنید..."));

        backend.assign(code);
        // The order is read after assignment, so the payload carries the same driver fields the
        // backend stored.
        JsonObject order = new JsonParser().parse(call(user, "GET", "order/" + code + "/", null)).getAsJsonObject();
        Map<String, String> data = note("order:status", "fcm-" + code);
        data.put("order_code", code);
        data.put("status", "assigned");
        for (String key : new String[]{"driver_name", "driver_cellphone", "driver_photo_link", "plate", "driver_lat", "driver_lng", "driver_rating"})
            data.put(key, order.get(key).getAsString());
        push(data);

        // The payload's plate appearing shows the open request took the push.
        waitFor(() -> texts(request).contains(data.get("plate")));
        assertTrue(texts(request).contains(data.get("driver_name")));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The status notification is posted under id 100.
        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("گوبابا در راه رسیدن به مبدأ", shadowOf(notification).getContentText().toString());
        // The notification opens LaunchActivity with the order code as an extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(code, open.getStringExtra(MessagingService.TAG_ORDER));
        // The order is cancelled once the checks are done.
        call(user, "POST", "cancel_order/", "{\"order_code\":\"" + code + "\"}");
    }

    /** The notification of an order sent to this customer opens it from the main screen. */
    @Test
    public void receivedOrderOpensFromItsNotification() throws Exception {
        // One customer sends an order whose receiver is a second number.
        String ride = "{\"ride_0\":{\"receiver_cellphone\":\"09120009207\",\"sender_lat\":\"35.7575\",\"sender_lng\":\"51.4098\","
                + "\"receiver_lat\":\"35.7008\",\"receiver_lng\":\"51.3912\"}}";
        String code = new JsonParser().parse(call(signIn("09120009206", "نادر", 0), "POST", "ride_request/", ride))
                .getAsJsonObject().getAsJsonObject("order_data").get("tracking_code").getAsString();
        // Signing in as the receiver switches the session before the main screen opens.
        signIn("09120009207", "مریم رحیمی", 0);
        open(MainActivity.class, new Intent(app, MainActivity.class).putExtra(MessagingService.TAG_ORDER, code));
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The request screen started from the main screen carries the code in its action.
        assertTrue(nextScreen(RequestActivity.class).get().getIntent().getAction().contains(code));
    }

    /** balance:* shows the new balance; a notification id seen before is dropped. */
    @Test
    public void repeatedNotificationIdIsDropped() {
        signIn("09120009202", "سارا محمدی", 5000);
        final MainActivity main = open(MainActivity.class, null).get();
        waitFor(() -> labelled(root(main), "اعتبار 5,000 تومان") != null);
        // The second argument of note is the notification id checked for repeats.
        Map<String, String> change = note("balance:change", "b-1");
        change.put("new_amount", "7000");
        push(change);
        waitFor(() -> labelled(root(main), "اعتبار 7,000 تومان") != null);
        // The same map is pushed again, so the id b-1 repeats; after idling, the balance still
        // reads 7,000.
        change.put("new_amount", "9000");
        push(change);
        idle(500);
        assertNotNull(labelled(root(main), "اعتبار 7,000 تومان"));
        // A new id with the same 9,000 is applied, so the earlier push was dropped for its id, not
        // its amount.
        Map<String, String> topup = note("balance:topup", "b-2");
        topup.put("new_amount", "9000");
        push(topup);
        waitFor(() -> labelled(root(main), "اعتبار 9,000 تومان") != null);
    }

    @Test
    public void pushTokenIsStoredAndSentAtSignUp() {
        PreLoginActivity start = open(PreLoginActivity.class, null).get();
        tap(root(start), "ثبت نام");
        final LoginActivity login = nextScreen(LoginActivity.class).get();
        // The token refresh is run directly on a created service.
        Robolectric.buildService(InstanceIdService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is what Utils keeps.
        assertEquals(token, Utils.getToken(app));
        idle(500);
        ((EditText) labelled(root(login), "نام و نام خانوادگی")).setText("سارا محمدی");
        ((EditText) labelled(root(login), "شماره موبایل")).setText("09120009203");
        tap(root(login), "ثبت نام");
        waitFor(() -> texts(login).contains("تایید شماره"));
        // The backend received the stored token with the sign-up.
        assertEquals(token, backend.pushId("09120009203"));
    }

    /** Launch sends the push token to token_update only when it differs from the user's stored one. */
    @Test
    public void launchKeepsThePushTokenCurrent() {
        // token-b is the token the device keeps.
        Utils.setToken("token-b", app);
        UserModel same = signIn("09120009204", "سارا محمدی", 0);
        same.setPush_notif_identifier("token-b");
        UserInstance.saveUser(same, app);
        launch();
        // The user's token already matches, so the backend records none.
        assertNull(backend.pushId("09120009204"));

        UserModel changed = signIn("09120009205", "سارا محمدی", 0);
        changed.setPush_notif_identifier("token-a");
        UserInstance.saveUser(changed, app);
        launch();
        // A different stored token is replaced: the backend gets token-b and the saved user is
        // updated to it.
        assertEquals("token-b", backend.pushId("09120009205"));
        assertEquals("token-b", UserInstance.getUser(app).getPush_notif_identifier());
    }

    /**
     * The started intent is consumed here, so each launch checks only its own move to
     * MainActivity.
     */
    private void launch() {
        open(LaunchActivity.class, null);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
