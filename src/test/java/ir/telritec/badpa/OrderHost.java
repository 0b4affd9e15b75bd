package ir.telritec.badpa;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.RequestActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the order jobs: the order screen opened from the main screen's new-order bar,
 * a finger on the map and the views found by what they show.
 */
public abstract class OrderHost extends AppTest {

    /** A signed-in customer taps "سفارش جدید" on the main screen; the order screen reaches step 6. */
    protected RequestActivity newOrder(String mobile, double credit) {
        signIn(mobile, "مشتری " + mobile.substring(7), credit);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.getWindow().getDecorView(), "سفارش جدید");
        final RequestActivity order = next(RequestActivity.class);
        waitFor(() -> order.initRequest.position == 6 && order.model.getRide_0().getSender_geo() != null);
        return order;
    }

    /**
     * The map centre as source; the destination dragged to the point (or where the app moves the
     * map when null); on to step 8.
     */
    protected void pickBoth(final RequestActivity order, LatLng destination) {
        tap(order, "انتخاب مبدأ");
        tap(order, "ادامه");
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getReceiver_geo() != null);
        if (destination != null) {
            final LatLng moved = order.destination1;
            drag(order, destination.latitude, destination.longitude);
            waitFor(() -> order.destination1 != moved && order.model.getRide_0().getReceiver_geo() != null);
        }
        takeDestination(order);
        waitFor(() -> order.initRequest.position == 8 && has(order, "ثبت نهایی"));
    }

    /** "انتخاب مقصد", then "ادامه" when the service asks for the details (a one-way one does not). */
    protected void takeDestination(RequestActivity order) {
        tap(order, "انتخاب مقصد");
        if (has(order, "ادامه"))
            tap(order, "ادامه");
    }

    /** A new order from Vanak to the point, its live updates running, options tapped, submitted: step 9. */
    protected RequestActivity submitted(String mobile, double credit, LatLng destination, String... options) {
        final RequestActivity order = newOrder(mobile, credit);
        runServices();
        pickBoth(order, destination);
        for (String option : options)
            tap(order, option);
        submit(order);
        return order;
    }

    /** "ثبت نهایی": the order is sent and the courier search shows (step 9). */
    protected void submit(final RequestActivity order) {
        tap(order, "ثبت نهایی");
        waitFor(() -> order.initRequest.position == 9 && has(order, "در حال یافتن"));
    }

    /** A finger drags the map so that its centre lands on the point, then lifts. */
    protected void drag(RequestActivity order, double lat, double lng) {
        View map = order.initRequest.mapFragment.getView();
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        order.mapHelper.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        idle(200);
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /**
     * A finger taps the last shown view (the one drawn on top) with that text: the tap reaches the
     * view itself, the nearest parent that takes taps, or a full-size tap layer beside them.
     */
    protected void tap(RequestActivity order, String text) {
        click(order.getWindow().getDecorView(), text);
    }

    protected void click(View window, String text) {
        List<View> out = new ArrayList<>();
        collect(window, text, false, out);
        for (int i = out.size() - 1; i >= 0; i--) {
            View target = target(out.get(i));
            if (target != null) {
                target.performClick();
                idle(500);
                return;
            }
        }
        fail("nothing to tap shows " + text);
    }

    private static View target(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners() && v.isClickable() && v.isEnabled())
                return v;
            if (v.getParent() instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v.getParent();
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View over = group.getChildAt(i);
                    ViewGroup.LayoutParams p = over.getLayoutParams();
                    if (over.hasOnClickListeners() && p.width == ViewGroup.LayoutParams.MATCH_PARENT
                            && p.height == ViewGroup.LayoutParams.MATCH_PARENT)
                        return over;
                }
            }
        }
        return null;
    }

    protected static void type(RequestActivity order, String hint, String text) {
        type(order.getWindow().getDecorView(), hint, text);
    }

    protected static void type(View window, String hint, String text) {
        EditText field = (EditText) findHint(window, hint);
        assertNotNull("no field hints " + hint, field);
        field.setText(text);
    }

    protected static View dialogWindow() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** A tap on the button of the dialog shown last that reads the given text. */
    protected void answer(String button) {
        click(dialogWindow(), button);
    }

    protected static boolean has(RequestActivity order, String text) {
        for (String shown : texts(order))
            if (shown.startsWith(text))
                return true;
        return false;
    }

    private static View findHint(View view, String hint) {
        List<View> out = new ArrayList<>();
        collect(view, hint, true, out);
        return out.isEmpty() ? null : out.get(0);
    }

    private static void collect(View view, String text, boolean hint, List<View> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence shown = hint ? ((TextView) view).getHint() : ((TextView) view).getText();
            if (shown != null && shown.toString().startsWith(text))
                out.add(view);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text, hint, out);
    }
}
