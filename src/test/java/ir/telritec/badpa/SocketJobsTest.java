/*
 * Robolectric tests that run the main and order screens against the backend helper and check the
 * app's realtime order handling. They cover courier positions and statuses pushed to the history
 * list, the arrival notification and the acks sent back, and which subscriptions the service holds
 * as rides are assigned, opened, closed and delivered. A last test rejoins after a dropped
 * connection. Conditions are polled with waitFor, mostly with runServices inside the poll so
 * started services run before each check.
 */
package ir.telritec.badpa;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.model.user.UserModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: SocketService, the live updates of the history list, the order screen and TaskHandler. */
public class SocketJobsTest extends ClientSteps {

    /**
     * True only if a notification with id 100 is showing and its content text equals text exactly;
     * the null check keeps the second lookup from reading an absent notification.
     */
    private boolean notified(String text) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100) != null
                && text.equals(shadowOf(shadowOf(manager).getNotification(100)).getContentText().toString());
    }

    @Test
    public void liveUpdatesReachTheListAndTaskHandlerAndAreAcked() throws Exception {
        final UserModel user = signIn("09120009301", "سارا محمدی", 50000);
        String code = order(user);
        String courier = backend.assign(code);
        backend.moveCourier(courier, 35.70, 51.39);
        final MainActivity main = open(MainActivity.class, null).get();
        // the courier's position as the order subscription answers it, then as it is pushed
        waitFor(() -> runServices() && texts(main).toString().contains("15 دقیقه"));
        backend.moveCourier(courier, 35.745, 51.405);
        // No runServices in this poll, so the service started above must take the pushed position
        // itself and turn the 15-minute estimate into the under-5-minute one.
        waitFor(() -> texts(main).toString().contains("کمتر از 5 دقیقه"));

        // Ack count before the status change: the arrival must add exactly one ack and the payment
        // change one more, so a missed or doubled ack fails the size checks.
        final Set<String> acked = backend.acks();
        backend.status(code, "arrived_sender");
        // Here contains runs on the collection, not on its string, so one view's text must equal
        // "در مبدأ " including the trailing space.
        waitFor(() -> notified("گوبابا شما به مبدأ رسید") && texts(main).contains("در مبدأ "));
        waitFor(() -> backend.acks().size() == acked.size() + 1);

        call(user, "PUT", "order/change-payment/", "{\"order_code\":\"" + code + "\"}");
        waitFor(() -> labelled(root(main), "اعتبار 35,000 تومان") != null && backend.acks().size() == acked.size() + 2);
        call(user, "POST", "cancel_order/", "{\"order_code\":\"" + code + "\"}");
    }

    /**
     * The history list follows the rides that have a courier until they end; an open order follows
     * its courier's realtime position until the screen closes; the source step shows the couriers
     * near the pin.
     */
    @Test
    public void subscriptionsFollowTheRidesAndTheScreens() throws Exception {
        final UserModel user = signIn("09120009302", "سارا محمدی", 0);
        final String mobile = user.getCellphone_no();
        // This first order gets no courier, so the singleton assertion below shows it is never
        // subscribed.
        order(user);
        String code = order(user);
        final String courier = backend.assign(code);
        final MainActivity main = open(MainActivity.class, null).get();
        waitFor(() -> runServices() && !backend.subscriptions(mobile).isEmpty());
        assertEquals(Collections.singleton("order:subscribe " + courier), backend.subscriptions(mobile));

        tap(root(main), "در حال انجام ");
        // Peeked, not taken, before nextScreen builds the screen, so the request intent stays at
        // hand for receiveResult, which matches it to the request code main used.
        Intent asked = shadowOf(app).peekNextStartedActivity();
        ActivityController<RequestActivity> screen = nextScreen(RequestActivity.class);
        final RequestActivity request = screen.get();
        waitFor(() -> runServices() && backend.subscriptions(mobile).contains("order:subscribe-realtime " + courier));
        backend.moveCourier(courier, 35.75, 51.40);
        // LatLng.equals compares doubles exactly, so only a marker at the very coordinates
        // reported counts.
        waitFor(() -> {
            for (Marker marker : request.mapHelper.map.getMarkers())
                if (marker.getPosition().equals(new LatLng(35.75, 51.40)))
                    return true;
            return false;
        });

        // Robolectric does not return the result to main by itself: the screen is backed out of,
        // destroyed, and its result handed to main by hand, after which only the realtime
        // subscription may go.
        request.onBackPressed();
        screen.pause().stop().destroy();
        shadowOf(main).receiveResult(asked, shadowOf(request).getResultCode(), shadowOf(request).getResultIntent());
        waitFor(() -> runServices() && !backend.subscriptions(mobile).contains("order:subscribe-realtime " + courier));
        assertTrue(backend.subscriptions(mobile).contains("order:subscribe " + courier));

        backend.status(code, "pickedup");
        backend.deliver(code, "علی رضایی", "09120009399", null);
        waitFor(() -> runServices() && backend.subscriptions(mobile).isEmpty());

        tap(root(main), "سفارش جدید");
        final RequestActivity source = nextScreen(RequestActivity.class).get();
        // (?s) lets the dot cross line breaks in the joined texts; [1-9] rejects a nearby count of
        // zero.
        waitFor(() -> runServices() && texts(source).toString().matches("(?s).*تعداد گوبابا نزدیک شما : [1-9].*"));
    }

    /**
     * Two running orders asked for at once are both followed; after a dropped connection the
     * service joins again and a refresh follows them again.
     */
    @Test
    public void aDroppedConnectionFollowsTheRidesAgain() throws Exception {
        final UserModel user = signIn("09120009303", "سارا محمدی", 0);
        final String mobile = user.getCellphone_no();
        final Set<String> both = new HashSet<>(Arrays.asList("order:subscribe " + backend.assign(order(user)),
                "order:subscribe " + backend.assign(order(user))));
        final MainActivity main = open(MainActivity.class, null).get();
        waitFor(() -> runServices() && backend.subscriptions(mobile).equals(both));

        backend.drop(mobile);
        // Polled without runServices so the service cannot rejoin before the drop is seen; the
        // next wait lets it join again, and the refresh must then restore both subscriptions.
        waitFor(() -> !backend.joined(mobile));
        waitFor(() -> runServices() && backend.joined(mobile));
        main.onRefresh();
        waitFor(() -> runServices() && backend.subscriptions(mobile).equals(both));
    }
}
