/*
 * Robolectric tests drive the order screen as a customer would, through the helpers in OrderHost,
 * then check both what the screen shows and what the ride model holds. Progress is followed
 * through initRequest.position: 6 picks the source, 7 the destination, 8 shows prices and options,
 * 9 searches for a courier and 10 tracks the assigned one. Tests that wait on live updates, such
 * as the nearby courier count or a courier being assigned, call runServices first. Courier and
 * delivery events come from the fake backend through assign, status and deliver, and waitFor polls
 * until the screen reflects them.
 */
package ir.telritec.badpa;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.util.AppmodeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The order jobs J8-J11: pick the points, price and options, more drops, submit. */
public class OrderJobsTest extends OrderHost {

    /**
     * The same point the first test drags the source to by hand, where the lookup names Valiasr
     * square; pickBoth drags the destination here.
     */
    private static final LatLng VALIASR = new LatLng(35.7118, 51.4068);

    @Test
    public void newOrderPicksBothPointsAndCountsNearbyCouriers() {
        // newOrder has already waited for step 6 and a sender point, so the source address can be
        // asserted at once.
        final RequestActivity order = newOrder("09120000801", 0);
        // No fix comes: the app's own fallback centre (Vanak) is looked up.
        assertTrue(has(order, "انتخاب مبدأ"));
        assertTrue(has(order, "تهران, منطقه ۳, میدان ونک"));
        // The order screen runs in the Persian (Iran) locale, and the address texts it shows use
        // Persian digits.
        assertEquals(new Locale("fa", "IR"), order.getResources().getConfiguration().locale);
        runServices();
        // The nearby courier text is only awaited after runServices, which runs the live updates.
        waitFor(() -> has(order, AppmodeUtil.getNearbyRideString()));

        // The camera moves between the touch down and up events, so the centre is looked up again;
        // the region 6 address that follows proves the source moved.
        drag(order, 35.7118, 51.4068);
        waitFor(() -> has(order, "تهران, منطقه ۶, میدان ولیعصر"));
        tap(order, "انتخاب مبدأ");
        // Fields are found by their hint; what is typed here on the source side is read back as
        // sender_plak, sender_vahed and load_note_sender at the end.
        type(order, "پلاک", "12");
        type(order, "واحد", "3");
        type(order, "جزییات", "زنگ دوم");
        tap(order, "ادامه");

        // The destination is only dragged once step 7 has a receiver point, so the drag cannot
        // land while the screen is still on step 6.
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getReceiver_geo() != null);
        drag(order, 35.7155, 51.4259);
        waitFor(() -> has(order, "تهران, منطقه ۶, میدان هفت تیر"));
        tap(order, "انتخاب مقصد");
        // The receiver side also has a phone field, read back as receiver_cellphone.
        type(order, "شماره تماس", "09127778899");
        type(order, "پلاک", "40");
        type(order, "جزییات", "طبقه همکف");
        tap(order, "ادامه");

        waitFor(() -> order.initRequest.position == 8 && has(order, "ثبت نهایی"));
        assertEquals("محاسبه هزینه", order.initRequest.title.getText().toString());
        assertTrue(has(order, "تهران, منطقه ۶, میدان ولیعصر"));
        assertTrue(has(order, "تهران, منطقه ۶, میدان هفت تیر"));
        // The same ride object holds both sides' details once step 8 is reached.
        DetailModel ride = order.model.getRide_0();
        assertEquals("12", ride.getSender_plak());
        assertEquals("3", ride.getSender_vahed());
        assertEquals("زنگ دوم", ride.getLoad_note_sender());
        assertEquals("09127778899", ride.getReceiver_cellphone());
        assertEquals("40", ride.getReceiver_plak());
        assertEquals("طبقه همکف", ride.getLoad_note_receiver());
    }

    @Test
    public void orderScreenWithoutUserClosesCleanly() {
        // No user is signed in, and setup alone leaves the screen finishing.
        ActivityController<RequestActivity> order = Robolectric.buildActivity(RequestActivity.class).setup();
        assertTrue(order.get().isFinishing());
        // The rest of the lifecycle must run on the finishing screen without an exception.
        order.pause().stop().destroy();
    }

    @Test
    public void priceOptionsVoucherAndEta() {
        // 20,000 credit covers the single 13,000 trip, so payment starts as credit.
        final RequestActivity order = newOrder("09120000901", 20000);
        pickBoth(order, VALIASR);
        DetailModel ride = order.model.getRide_0();
        assertTrue(has(order, "پیک موتوری"));
        assertTrue(has(order, "وانت"));
        assertTrue(has(order, "13,000  تومان"));
        assertTrue(has(order, "زمان تقریبی سفر: 12 دقیقه"));
        assertEquals("credit", ride.getPayment_method());

        // A return trip costs more than the 20,000 credit: cash is forced; the trip ETA doubles.
        tap(order, "بله");
        waitFor(() -> has(order, "زمان تقریبی سفر: 24 دقیقه"));
        assertTrue(has(order, "22,500  تومان"));
        assertEquals("cash", ride.getPayment_method());
        // Dropping the return trip brings back 13,000, which fits the credit again, so credit is
        // chosen once more.
        tap(order, "خیر");
        assertTrue(has(order, "13,000  تومان"));
        assertEquals("credit", ride.getPayment_method());
        // With the receiver paying, payment is cash even though the price fits the credit.
        tap(order, "مقصد");
        assertEquals("receiver", ride.getWho_pays());
        assertEquals("cash", ride.getPayment_method());
        tap(order, "مبدأ");
        assertEquals("sender", ride.getWho_pays());

        // The arrow scrolls the services pager; the host draws its frames.
        order.findViewById(ir.telritec.badpa.R.id.rightArrowImage).performClick();
        // The pager is found as the parent of the view with that id. computeScroll is called on
        // every poll because no frames are drawn here, so without it the scroll would not advance
        // and the service type would never become van.
        final View pager = (View) order.findViewById(999901).getParent();
        waitFor(() -> {
            pager.computeScroll();
            return "van".equals(ride.getService_type());
        });
        // The van page prices the same route at 33,000.
        assertTrue(has(order, "33,000  تومان"));

        tap(order, "کد تخفیف؟");
        type(order, "کد تخفیف را وارد کنید", "OFF20");
        tap(order, "ثبت");
        // OFF20 takes 20% of 33,000, which is 6,600, leaving 26,400; the badge dialog lists both
        // the full price and the discount.
        waitFor(() -> has(order, "26,400  تومان"));
        order.findViewById(7178700).performClick(); // the discount badge
        assertEquals("قیمت اولیه : 33,000 تومان\nمیزان تخفیف : 6,600 تومان", dialog());
        answer("خب");

        tap(order, "کد تخفیف؟");
        type(order, "کد تخفیف را وارد کنید", "NOROOZ97");
        tap(order, "ثبت");
        // The expired code brings up its dialog, and the price returns to the full 33,000, so
        // OFF20's discount no longer applies either.
        waitFor(() -> "مهلت استفاده از این کد تخفیف تمام شده است".equals(dialog()));
        assertTrue(has(order, "33,000  تومان"));
    }

    @Test
    public void voucherOnTheVanPageOrdersTheVan() {
        // Zero credit, and a null destination keeps wherever the app moves the map.
        final RequestActivity order = newOrder("09120000902", 0);
        runServices();
        pickBoth(order, null);
        order.findViewById(ir.telritec.badpa.R.id.rightArrowImage).performClick();
        final View pager = (View) order.findViewById(999901).getParent();
        waitFor(() -> {
            pager.computeScroll();
            // The van page for this route costs 15,500.
            return has(order, "15,500  تومان");
        });
        tap(order, "کد تخفیف؟");
        type(order, "کد تخفیف را وارد کنید", "OFF10");
        tap(order, "ثبت");
        // OFF10 on 15,500 takes 1,550, leaving 13,950.
        waitFor(() -> has(order, "13,950  تومان"));
        submit(order);

        // The order as the backend stored it is read back once a courier takes it.
        backend.assign(backend.lastOrder("09120000902"));
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        assertEquals("van", order.model.getRide_0().getService_type());
        // The discounted 13,950 and the van service are what the backend stored and the screen
        // read back.
        assertEquals("13950", order.model.getRide_0().getCollectible_amount());
    }

    @Test
    public void submitWaitsForCourierRetriesWhenNoneFoundThenTracks() {
        // No destination point and no options are given.
        final RequestActivity order = submitted("09120001101", 0, null);
        assertEquals("جستجوی پیک ...", order.initRequest.title.getText().toString());
        String first = backend.lastOrder("09120001101");
        // The order's tracking code is the newest code the backend holds for this number.
        assertEquals(first, order.model.getTracking_code());

        backend.status(first, "notfound");
        waitFor(() -> has(order, "متاسفانه تلاش ما برای پیدا کردن پیک ناموفق بود"));
        tap(order, "تلاش مجدد");
        // Retry returns to step 8 with the same points, so the order can be sent again.
        waitFor(() -> order.initRequest.position == 8 && has(order, "ثبت نهایی"));
        submit(order);
        String second = backend.lastOrder("09120001101");
        // Sending again creates a new order code rather than reusing the first.
        assertTrue(!first.equals(second));

        String courier = backend.assign(second);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));
        // The phone of the courier the backend assigned reaches the ride.
        assertEquals(courier, order.model.getRide_0().getDriver_cellphone());
        assertTrue(has(order, "گوبابا برای مرسوله پیدا شده است."));
        // The order is taken through pickup and delivery at the end.
        backend.status(second, "pickedup");
        backend.deliver(second, "گیرنده", "1", null);
    }

    @Test
    public void multiDropAddsTwoRemovesOneAndLoadsTheNextDropAfterDelivery() {
        final RequestActivity order = newOrder("09120001001", 0);
        runServices();
        pickBoth(order, VALIASR);
        // The single leg from Vanak to Valiasr costs 13,000.
        assertTrue(has(order, "13,000  تومان"));

        tap(order, "اضافه کردن مسیر +");
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getRides().get(0).getReceiver_geo() != null);
        // The title numbers the drop being picked.
        assertEquals("انتخاب مقصد 2", order.initRequest.title.getText().toString());
        drag(order, 35.7155, 51.4259);
        waitFor(() -> has(order, "تهران, منطقه ۶, میدان هفت تیر"));
        takeDestination(order);
        // The new leg from Valiasr to Haft-e Tir adds 8,000: 13,000 + 8,000 = 21,000.
        waitFor(() -> order.initRequest.position == 8 && has(order, "21,000  تومان"));

        tap(order, "اضافه کردن مسیر +");
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getRides().get(1).getReceiver_geo() != null);
        // The third drop is not dragged and is taken where the app moves the map; its leg adds
        // 5,500, giving 26,500.
        takeDestination(order);
        waitFor(() -> order.initRequest.position == 8 && has(order, "26,500  تومان"));
        // With three drops the add row is gone; it shows again after one drop is removed.
        assertTrue(!has(order, "اضافه کردن مسیر +"));

        // The middle drop goes: the last drop's leg now starts at Valiasr.
        View row = (View) find(order.getWindow().getDecorView(), "تهران, منطقه ۶, میدان هفت تیر").getParent();
        row.findViewById(8487782).performClick(); // the row's remove mark
        // The confirmation dialog must be answered before the drop is removed.
        answer("بلی");
        waitFor(() -> has(order, "21,000  تومان"));
        assertTrue(has(order, "اضافه کردن مسیر +"));

        submit(order);
        String main = backend.lastOrder("09120001001");
        // After the removal the remaining drop is rides[0], and it carries its own tracking code
        // apart from the main one.
        String drop = order.model.getRide_0().getRides().get(0).getTracking_code();
        assertEquals(main, order.model.getRide_0().getTracking_code());
        assertTrue(drop != null && !drop.equals(main));
        backend.assign(main);
        waitFor(() -> order.initRequest.position == 10 && has(order, "تماس با پیک"));

        // The first drop delivered: the order is read again and the courier heads for drop 2.
        backend.status(main, "pickedup");
        backend.deliver(main, "گیرنده", "1", null);
        waitFor(() -> has(order, "پیک هم اکنون در مقصد2 حضور دارد."));
        // Once the main order is delivered, only the sub-order stays assigned and is tracked next.
        assertEquals("delivered", order.model.getRide_0().getStatus());
        assertEquals("assigned", order.model.getRide_0().getRides().get(0).getStatus());
        backend.status(drop, "pickedup");
        backend.deliver(drop, "گیرنده", "2", null);
        // Delivering the sub-order shows the delivery text for drop 2.
        waitFor(() -> has(order, "بسته به مقصد2 تحویل داده شد."));
    }
}
