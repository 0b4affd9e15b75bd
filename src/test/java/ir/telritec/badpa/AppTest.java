package ir.telritec.badpa;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.Utils;
import stubs.backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for every job test: the backend stand-in on 127.0.0.1, the app pointed at it,
 * the location permissions granted, and a bounded wait that runs the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static Backend backend;
    protected Application app;
    private ServiceController<SocketService> socket;

    @Before
    public void host() throws Exception {
        dropLocalBroadcasts();
        if (backend == null)
            backend = Backend.launch();
        Attributes.WEB = "http://";
        Attributes.dynamic("127.0.0.1:" + backend.port());
        Attributes.GOOGLE = "http://127.0.0.1:" + backend.port();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * The host's part for SocketService: every start of it the app asked for goes to the one
     * service instance, as the system would. True, so that it can run inside a wait.
     */
    protected boolean runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!SocketService.class.getName().equals(intent.getComponent().getClassName()))
                continue;
            if (socket == null)
                socket = Robolectric.buildService(SocketService.class, intent).create();
            socket.withIntent(intent).startCommand(0, 1);
        }
        return true;
    }

    /**
     * The process ends: the service leaves the socket, and what the socket's threads still
     * broadcast reaches no screen of this test.
     */
    @After
    public void endProcess() throws Exception {
        if (socket != null)
            socket.get().onTaskRemoved(null);
        dropLocalBroadcasts();
    }

    /**
     * A fresh process has no local receivers: LocalBroadcastManager lives in a static field, so
     * the receivers and pending broadcasts of an earlier test's screens are dropped.
     */
    private static void dropLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object manager = instance.get(null);
        if (manager != null) {
            Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
            receivers.setAccessible(true);
            synchronized (receivers.get(manager)) {
                for (String name : new String[]{"mReceivers", "mActions", "mPendingBroadcasts"}) {
                    Field field = LocalBroadcastManager.class.getDeclaredField(name);
                    field.setAccessible(true);
                    Object value = field.get(manager);
                    if (value instanceof Map)
                        ((Map<?, ?>) value).clear();
                    else
                        ((List<?>) value).clear();
                }
            }
        }
        instance.set(null, null);
    }

    /** The push host delivers a message with this data. */
    protected void push(Map<String, String> data) {
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    protected static Map<String, String> note(String type, String id) {
        Map<String, String> data = new HashMap<>();
        data.put("notif_type", type);
        data.put("notid-id", id);
        return data;
    }

    /** Runs the main looper (its clock too) until the condition holds; fails after 20 s. */
    protected void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given time of its clock. */
    protected void idle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A customer known to the backend and stored by the app as a finished sign-up stores it. */
    protected UserModel signIn(String mobile, String name, double credit) {
        UserModel user = new UserModel();
        user.setCellphone_no(mobile);
        user.setName(name);
        user.setToken(backend.addUser(mobile, name, credit));
        UserInstance.saveUser(user, app);
        Utils.setSigned(app);
        return user;
    }

    /** The next activity the app started, created and shown as the system would. */
    protected <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
            fail("expected " + type.getSimpleName() + " but got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first shown text view whose text starts with the given text, or null. */
    public static TextView find(View view, String start) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), start);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Every view of the given type in the tree, in drawing order. */
    public static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    public static <T extends View> T first(View view, Class<T> type) {
        return all(view, type).get(0);
    }

    public static TextView find(Activity activity, String start) {
        return find(activity.getWindow().getDecorView(), start);
    }

    /** The message of the dialog shown last, or null when none is showing. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Every text shown in the activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }
}
