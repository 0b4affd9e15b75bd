/*
 * Robolectric tests of a submitted order's screen against the backend helper. They cover the
 * courier's card and moving marker, dialing the courier and texting the receiver, cancelling,
 * switching a cash payment to credit, and the delivered order's signature and one-time rating.
 * Each test submits an order under its own phone number, asks the backend for its code and assigns
 * a courier. Where needed it then drives the ride's status from the backend while polling the
 * screen with waitFor.
 */
package ir.telritec.badpa;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.Map;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.RequestActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of a submitted order J12-J15: track, cancel, pay from credit, signature and rating. */
public class TrackingJobsTest extends OrderHost {

    private static final LatLng VALIASR = new LatLng(35.7118, 51.4068);

    /** The order the customer sent, opened from its card on the main screen. */
    private RequestActivity fromHistory(String code) {
        // The card is picked by its "میدان ونک" text, so the tracking-code check catches a card of
        // another order; runServices at the end lets the services the screen started run before
        // the caller goes on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> find(main.getWindow().getDecorView(), "میدان ونک") != null);
        click(main.getWindow().getDecorView(), "میدان ونک");
        final RequestActivity order = next(RequestActivity.class);
        assertEquals(code, order.model.getTracking_code());
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        runServices();
        return order;
    }

    /**
     * Takes started activities off the queue until one has the action, so those started before it
     * are lost to later calls; throws an AssertionError when the queue runs out, so calls must
     * follow the order in which the app starts them.
     */
    private Intent started(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (action.equals(intent.getAction()))
                return intent;
        throw new AssertionError("nothing started " + action);
    }

    @Test
    public void trackingShowsCourierMovesMarkerAndReachesCourierAndReceiver() {
        RequestActivity first = submitted("09120001201", 0, VALIASR);
        String code = backend.lastOrder("09120001201");
        first.finish();
        String courier = backend.assign(code);

        final RequestActivity order = fromHistory(code);
        assertTrue(has(order, "گوبابا برای مرسوله پیدا شده است."));
        assertTrue(has(order, order.model.getRide_0().getDriver_name()));
        assertTrue(has(order, order.model.getRide_0().getPlate()));
        assertTrue(has(order, "★ "));

        // The courier's device keeps reporting where he is.
        waitFor(() -> {
            backend.moveCourier(courier, VALIASR.latitude, VALIASR.longitude);
            return "12 دقیقه".equals(order.initRequest.title.getText().toString());
        });
        // The last marker on the map is taken as the courier's, so a marker added after it would
        // break this check.
        assertEquals(VALIASR, order.mapHelper.map.getMarkers().get(order.mapHelper.map.getMarkers().size() - 1).getPosition());

        backend.status(code, "arrived_sender");
        waitFor(() -> has(order, "گوبابا هم اکنون در مبدأ حضور دارد."));

        tap(order, "تماس با پیک");
        // The value assign returned is expected as the dialed number, and the SMS body below must
        // end with the same value.
        assertEquals("tel:" + courier, started(Intent.ACTION_DIAL).getDataString());
        tap(order, "اطلاع رسانی به گیرنده");
        type(dialogWindow(), "وارد کردن شماره تلفن گیرنده", "09125556677");
        answer("خبر بده");
        Intent sms = started(Intent.ACTION_VIEW);
        assertEquals("sms:09125556677", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(courier));

        backend.status(code, "pickedup");
        backend.deliver(code, "گیرنده", "1", null);
    }

    @Test
    public void cancelFromTrackingClosesTheScreenAndTheOrder() {
        final RequestActivity order = submitted("09120001301", 0, null);
        String code = backend.lastOrder("09120001301");
        backend.assign(code);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        tap(order, "لغو درخواست");
        assertEquals("آیا مطمئن هستید؟", dialog());
        answer("تایید");
        waitFor(order::isFinishing);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> find(main.getWindow().getDecorView(), "لغو شده") != null);
    }

    @Test
    public void payFromCreditChangesTheCashOrder() {
        final RequestActivity order = submitted("09120001401", 50000, null, "نقد");
        String code = backend.lastOrder("09120001401");
        backend.assign(code);
        waitFor(() -> order.initRequest.position == 10 && has(order, "افزایش اعتبار"));
        tap(order, "پرداخت");
        // The 5,500 toman in this dialog must match the amount later said to be deducted;
        // confirming switches the method to credit while the sender stays the payer.
        assertTrue(dialog().startsWith("پرداخت 5,500 تومان, به شیوه نقدی توسط فرستنده ثبت شده است."));
        answer("از اعتبار پرداخت میکنم");
        waitFor(() -> has(order, "5,500 تومان از اعتبار شما کسر خواهد شد."));
        assertEquals("credit", order.model.getRide_0().getPayment_method());
        assertEquals("sender", order.model.getRide_0().getWho_pays());

        backend.status(code, "pickedup");
        backend.deliver(code, "گیرنده", "1", null);
    }

    @Test
    public void deliveredOrderShowsSignatureAndSendsFiveStarsOnce() {
        final RequestActivity order = submitted("09120001501", 0, null);
        String code = backend.lastOrder("09120001501");
        backend.assign(code);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        backend.status(code, "pickedup");
        backend.deliver(code, "مریم", "09121234567", Base64.getDecoder().decode(PNG));
        // The double spaces around the name are part of the expected text.
        waitFor(() -> has(order, "امضای گیرنده  مریم  09121234567"));
        // The push service's copy of the delivery leaves the panel open.
        Map<String, String> again = note("order:status", "fcm-" + code);
        again.put("order_code", code);
        again.put("status", "delivered");
        push(again);
        idle(500);
        // The picture is taken as the second child of the label's parent, so this lookup depends
        // on that layout.
        final ImageView picture = (ImageView) ((ViewGroup) find(order.getWindow().getDecorView(), "امضای گیرنده").getParent()).getChildAt(1);
        // The picture the stand-in keeps, not the app's fallback image.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.mipmap.def_sig);

        // Five stars, sent when the panel is confirmed; a rated order takes no more stars.
        star(order, 5);
        tap(order, "تایید امضاء و ثبت امتیاز");
        waitFor(() -> order.model.getRide_0().getRating() == 5);
        assertEquals("امتیاز شما با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());
        tap(order, "مشاهده امضاء");
        star(order, 3);
        assertEquals("به این سفر امتیاز داده اید", ShadowToast.getTextOfLatestToast());
        tap(order, "بستن منو");
        idle(1000);
        // Exactly two toasts in the whole test: the success after five stars and the refusal of
        // three, so reopening and closing the panel must show none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(has(order, "مشاهده امضاء"));
    }

    /**
     * star counts from 1: star 5 clicks child 4 of the row found as child 1 of the label's parent;
     * a star outside the row gives a null child and a NullPointerException.
     */
    private static void star(RequestActivity order, int star) {
        View text = find(order.getWindow().getDecorView(), "به این گوبابا امتیاز دهید");
        ViewGroup stars = (ViewGroup) ((ViewGroup) text.getParent()).getChildAt(1);
        ((ViewGroup) stars.getChildAt(star - 1)).getChildAt(0).performClick();
    }

    /** A 1x1 PNG, the receiver's signature. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
}
