package ir.telritec.badpa;

import org.junit.Test;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.util.AppmodeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The order jobs J8-J11: pick the points, price and options, more drops, submit. */
public class OrderJobsTest extends OrderHost {

    @Test
    public void newOrderPicksBothPointsAndCountsNearbyCouriers() {
        final RequestActivity order = newOrder("09120000801", 0);
        // No fix comes: the app's own fallback centre (Vanak) is looked up.
        assertTrue(has(order, "انتخاب مبدأ"));
        assertTrue(has(order, "تهران, منطقه ۳, میدان ونک"));
        runServices();
        waitFor(() -> has(order, AppmodeUtil.getNearbyRideString()));

        drag(order, 35.7118, 51.4068);
        waitFor(() -> has(order, "تهران, منطقه ۶, میدان ولیعصر"));
        tap(order, "انتخاب مبدأ");
        type(order, "پلاک", "12");
        type(order, "واحد", "3");
        type(order, "جزییات", "زنگ دوم");
        tap(order, "ادامه");

        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getReceiver_geo() != null);
        drag(order, 35.7155, 51.4259);
        waitFor(() -> has(order, "تهران, منطقه ۶, میدان هفت تیر"));
        tap(order, "انتخاب مقصد");
        type(order, "شماره تماس", "09127778899");
        type(order, "پلاک", "40");
        type(order, "جزییات", "طبقه همکف");
        tap(order, "ادامه");

        waitFor(() -> order.initRequest.position == 8 && has(order, "ثبت نهایی"));
        assertEquals("محاسبه هزینه", order.initRequest.title.getText().toString());
        assertTrue(has(order, "تهران, منطقه ۶, میدان ولیعصر"));
        assertTrue(has(order, "تهران, منطقه ۶, میدان هفت تیر"));
        DetailModel ride = order.model.getRide_0();
        assertEquals("12", ride.getSender_plak());
        assertEquals("3", ride.getSender_vahed());
        assertEquals("زنگ دوم", ride.getLoad_note_sender());
        assertEquals("09127778899", ride.getReceiver_cellphone());
        assertEquals("40", ride.getReceiver_plak());
        assertEquals("طبقه همکف", ride.getLoad_note_receiver());
    }
}
