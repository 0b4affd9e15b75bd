package ir.telritec.badpa;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.service.SocketService;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the order jobs: the order screen opened from the main screen's new-order bar,
 * a finger on the map, the views found by what they show, and SocketService run as the system
 * would run it.
 */
public abstract class OrderHost extends AppTest {

    private ServiceController<SocketService> socket;

    /** A signed-in customer taps "سفارش جدید" on the main screen; the order screen reaches step 6. */
    protected RequestActivity newOrder(String mobile, double credit) {
        signIn(mobile, "مشتری " + mobile.substring(7), credit);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View text = find(main.getWindow().getDecorView(), "سفارش جدید");
        ViewGroup bar = (ViewGroup) text.getParent().getParent();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        final RequestActivity order = next(RequestActivity.class);
        waitFor(() -> order.initRequest.position == 6 && order.model.getRide_0().getSender_geo() != null);
        return order;
    }

    /** Source and destination as they are (the map centre and the spot the app moves it to), on to step 8. */
    protected void pickBoth(final RequestActivity order) {
        tap(order, "انتخاب مبدأ");
        tap(order, "ادامه");
        waitFor(() -> order.initRequest.position == 7 && order.model.getRide_0().getReceiver_geo() != null);
        tap(order, "انتخاب مقصد");
        tap(order, "ادامه");
        waitFor(() -> order.initRequest.position == 8 && has(order, "ثبت نهایی"));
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

    /** Runs the SocketService intents the app started, in one service instance, as the system would. */
    protected void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!SocketService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (socket == null)
                socket = Robolectric.buildService(SocketService.class, intent).create();
            socket.withIntent(intent).startCommand(0, 1);
        }
    }

    @After
    public void closeSocket() {
        if (socket != null)
            socket.get().onTaskRemoved(null);
    }

    /** A tap on the first shown view with that text that takes taps, itself or through a parent. */
    protected void tap(RequestActivity order, String text) {
        View view = null;
        List<View> out = new ArrayList<>();
        collect(order.getWindow().getDecorView(), text, false, out);
        for (View each : out)
            for (View v = each; view == null && v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.hasOnClickListeners())
                    view = v;
        assertNotNull("no view shows " + text, view);
        view.performClick();
        idle(500);
    }

    protected static void type(RequestActivity order, String hint, String text) {
        EditText field = (EditText) findHint(order.getWindow().getDecorView(), hint);
        assertNotNull("no field hints " + hint, field);
        field.setText(text);
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** A tap on the button of the dialog shown last that reads the given text. */
    protected void answer(String button) {
        View view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
        assertNotNull("no dialog button " + button, view);
        view.performClick();
        idle(500);
    }

    protected static boolean has(RequestActivity order, String text) {
        for (String shown : texts(order))
            if (shown.startsWith(text))
                return true;
        return false;
    }

    /** The first shown view whose text starts with the given text. */
    protected static View find(View view, String text) {
        List<View> out = new ArrayList<>();
        collect(view, text, false, out);
        return out.isEmpty() ? null : out.get(0);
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
