package ir.telritec.badpa;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import ir.telritec.badpa.model.user.UserModel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the address, push and live-update job tests: finding and tapping views by their
 * text, another client's calls to the backend stand-in.
 */
public abstract class ClientSteps extends AppTest {

    /** The view showing this text (or hint, also a text field's floating one), depth first. */
    static View labelled(View view, String text) {
        return labelled(view, text, false);
    }

    private static View labelled(View view, String text, boolean tappable) {
        if (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                || ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()))
                && (!tappable || view.hasOnClickListeners()))
            return view;
        if (view instanceof TextInputLayout && !tappable && ((TextInputLayout) view).getHint() != null
                && text.equals(((TextInputLayout) view).getHint().toString()))
            return ((TextInputLayout) view).getEditText();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = labelled(((ViewGroup) view).getChildAt(i), text, tappable);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * A finger on the text: the view showing it when it takes taps, else the nearest view around
     * it that does (an ancestor, or an overlay laid beside it).
     */
    static void tap(View root, String text) {
        View shown = labelled(root, text, true) != null ? labelled(root, text, true) : labelled(root, text);
        for (View at = shown; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.hasOnClickListeners()) {
                at.performClick();
                return;
            }
            if (at instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) at).getChildCount(); i++)
                    if (((ViewGroup) at).getChildAt(i).hasOnClickListeners()) {
                        ((ViewGroup) at).getChildAt(i).performClick();
                        return;
                    }
        }
        fail("nothing to tap at " + text);
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** A call of another client of the backend (the user's other device), answered as text. */
    String call(UserModel user, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/api/teez/" + path + "?request_id=test").openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("USERToken", user.getToken());
        if (json != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** An order from Vanak Square to مریم رحیمی at Enghelab Street, placed as the app places one; its tracking code. */
    String order(UserModel user) throws Exception {
        String ride = "{\"ride_0\":{\"receiver_name\":\"مریم رحیمی\",\"sender_lat\":\"35.7575\",\"sender_lng\":\"51.4098\",\"receiver_lat\":\"35.7008\",\"receiver_lng\":\"51.3912\","
                + "\"sender_geo\":{\"address\":\"تهران, منطقه ۳, میدان ونک\",\"knownName\":\"میدان ونک\",\"city\":\"تهران\",\"subLocality\":\"منطقه ۳\"},"
                + "\"receiver_geo\":{\"address\":\"تهران, منطقه ۶, خیابان انقلاب\",\"knownName\":\"خیابان انقلاب\",\"city\":\"تهران\",\"subLocality\":\"منطقه ۶\"}}}";
        return new JsonParser().parse(call(user, "POST", "ride_request/", ride)).getAsJsonObject()
                .getAsJsonObject("order_data").get("tracking_code").getAsString();
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** The screen built and shown as the system would; closed when the test ends. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** The next screen the app started, shown as the system would; closed when the test ends. */
    <T extends Activity> ActivityController<T> nextScreen(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            fail("expected " + type.getSimpleName() + " but got " + intent);
        return open(type, intent);
    }

    /** The process ends: its screens close (late answers are dropped). */
    @After
    public void end() {
        for (int i = screens.size() - 1; i >= 0; i--)
            if (!screens.get(i).get().isDestroyed())
                screens.get(i).pause().stop().destroy();
    }
}
