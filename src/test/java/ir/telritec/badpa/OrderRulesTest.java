/*
 * Tests check rules the order screen applies once points are picked: which statuses still offer
 * cancel, what a credit shortfall forces, how return trips over several drops are priced and
 * coded, and how trip time is turned into text. The prices rest on the same legs as the order
 * jobs: 13,000 from Vanak to Valiasr, 8,000 on to Haft-e Tir and 5,500 for the next drop. Order
 * status moves only through the fake backend's assign, status and deliver calls, and each test
 * delivers every order it created before it ends.
 */
package ir.telritec.badpa;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.rest.ETADistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the order jobs rest on: cancel by status, credit shortfall, multi-drop prices and codes, ETA text. */
public class OrderRulesTest extends OrderHost {

    /**
     * The destination that pickBoth drags to, giving the 13,000 first leg.
     */
    private static final LatLng VALIASR = new LatLng(35.7118, 51.4068);

    @Test
    public void cancelIsOfferedUntilThePackageIsPickedUp() {
        // Cancel is offered while the courier search runs at step 9.
        final RequestActivity order = submitted("09120002001", 0, null);
        String code = backend.lastOrder("09120002001");
        tap(order, "لغو درخواست");
        assertEquals("آیا مطمئن هستید؟", dialog());
        // Going back from the dialog leaves the order as it was, so the same check can run again
        // at step 10.
        answer("بازگشت");

        backend.assign(code);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        tap(order, "لغو درخواست");
        assertEquals("آیا مطمئن هستید؟", dialog());
        answer("بازگشت");

        backend.status(code, "pickedup");
        waitFor(() -> has(order, "گوبابا بسته را از مبدا تحویل گرفته است."));
        // Once the package is picked up, the cancel button is no longer shown.
        assertFalse(has(order, "لغو درخواست"));
        backend.deliver(code, "گیرنده", "1", null);
    }

    @Test
    public void shortCreditForcesCashAndAsksForTheShortfall() {
        // 3,000 credit against a 5,500 single trip.
        final RequestActivity order = newOrder("09120002101", 3000);
        runServices();
        pickBoth(order, null);
        // 5,500 is more than the 3,000 credit: cash, and the credit button takes no taps.
        assertEquals("cash", order.model.getRide_0().getPayment_method());
        tap(order, "اعتبار");
        assertEquals("cash", order.model.getRide_0().getPayment_method());
        submit(order);
        String code = backend.lastOrder("09120002101");
        backend.assign(code);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));

        tap(order, "پرداخت");
        assertTrue(dialog().endsWith("شما اعتبار کافی برای پرداخت ندارید، میتوانید با افزایش اعتبار خود هزینه این سرویس را پرداخت کنید"));
        answer("شارژ اعتبار");
        // getNextStartedActivity takes the intent off the queue, so later checks see only newer
        // screens.
        Intent charge = shadowOf(app).getNextStartedActivity();
        assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
        // The order code travels as the intent's action.
        assertEquals(code, charge.getAction());
        // The suggested charge is the shortfall: 5,500 minus 3,000 is 2,500, compared with no
        // tolerance.
        assertEquals(2500, charge.getDoubleExtra(ChargeActivity.DEFAULT, 0), 0);
        backend.status(code, "pickedup");
        backend.deliver(code, "گیرنده", "1", null);
    }

    @Test
    public void multiDropReturnTripsTakeTheTierPriceAndSubOrdersTheirCodes() {
        final RequestActivity order = newOrder("09120002201", 0);
        runServices();
        pickBoth(order, VALIASR);
        tap(order, "اضافه کردن مسیر +");
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getRides().get(0).getReceiver_geo() != null);
        drag(order, 35.7155, 51.4259);
        waitFor(() -> has(order, "تهران, منطقه ۶, میدان هفت تیر"));
        takeDestination(order);
        waitFor(() -> order.initRequest.position == 8 && has(order, "21,000  تومان"));
        // Two legs back: each leg's price_2 tier (13,000 and 8,000 at 1.4).
        tap(order, "بله");
        // 13,000 × 1.4 is 18,200 and 8,000 × 1.4 is 11,200; the 30,000 shown matches each leg
        // rounded up to a multiple of 500, 18,500 + 11,500.
        assertTrue(has(order, "30,000  تومان"));

        tap(order, "اضافه کردن مسیر +");
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getRides().get(1).getReceiver_geo() != null);
        takeDestination(order);
        waitFor(() -> order.initRequest.position == 8 && has(order, "26,500  تومان"));
        // Three legs back: the price_3 tier (13,000, 8,000 and 5,500 at 1.3).
        tap(order, "بله");
        // At 1.3 the legs are 16,900, 10,400 and 7,150; rounded up to multiples of 500 they give
        // 17,000 + 10,500 + 7,500 = 35,000, the amounts asserted below.
        assertTrue(has(order, "35,000  تومان"));

        submit(order);
        String main = backend.lastOrder("09120002201");
        List<String> codes = new ArrayList<>();
        List<String> amounts = new ArrayList<>();
        // The main ride comes first, then the two sub-rides in drop order.
        for (DetailModel ride : new DetailModel[]{order.model.getRide_0(), order.model.getRide_0().getRides().get(0), order.model.getRide_0().getRides().get(1)}) {
            codes.add(ride.getTracking_code());
            amounts.add(ride.getCollectible_amount());
        }
        assertEquals(main, codes.get(0));
        // A set of the three codes keeps all three, so no two orders share a code.
        assertEquals(3, new HashSet<>(codes).size());
        assertEquals("[17000, 10500, 7500]", amounts.toString());

        // What is paid sums the legs.
        backend.assign(main);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        tap(order, "پرداخت");
        // 17,000 + 10,500 + 7,500 is the 35,000 asked for.
        assertTrue(dialog().startsWith("پرداخت 35,000 تومان"));
        answer("بازگشت");
        for (String code : codes) {
            backend.status(code, "pickedup");
            backend.deliver(code, "گیرنده", "1", null);
        }
    }

    @Test
    public void etaTextRoundsDownToMinutesAndSumsTheLegs() {
        final List<String> shown = new ArrayList<>();
        // onError adds a marker too, so a failed lookup still advances the count waitFor polls and
        // shows up in the compared list.
        ETADistance.CallBack callBack = new ETADistance.CallBack() {
            @Override
            public void onResult(String time) {
                shown.add(time);
            }

            @Override
            public void onError() {
                shown.add("error");
            }
        };
        LatLng vanak = new LatLng(35.7575, 51.4098);
        // 2.2 km at 25 km/h is 320 s; 2.8 km is 400 s; the two legs together 720 s.
        ETADistance.getDistance(app, new LatLng[]{vanak, new LatLng(35.7775, 51.4098)}, callBack);
        // Each call is awaited before the next, so results keep the order of the calls.
        waitFor(() -> shown.size() == 1);
        ETADistance.getDistance(app, new LatLng[]{vanak, new LatLng(35.7325, 51.4098)}, callBack);
        waitFor(() -> shown.size() == 2);
        ETADistance.getDistance(app, new LatLng[]{new LatLng(35.7775, 51.4098), vanak, new LatLng(35.7325, 51.4098)}, callBack);
        waitFor(() -> shown.size() == 3);
        // Minutes are rounded down: 320 / 60 is 5.33, giving 5; 400 / 60 is 6.67, giving 6; 720 /
        // 60 is exactly 12.
        assertEquals("[5 دقیقه, 6 دقیقه, 12 دقیقه]", shown.toString());
    }
}
