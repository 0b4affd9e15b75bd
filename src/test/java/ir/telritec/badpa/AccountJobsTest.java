/*
 * Each test drives the real activities under Robolectric against the backend stub that AppTest
 * provides. It moves between screens by clicking views found by text or tag, then checks the next
 * started intent, the dialog shown, or what the backend recorded. Tests that switch the backend's
 * update answer turn it off in a finally block; the offline test puts the saved network back
 * before it goes on. The order helper places an order over HTTP, so that a launch can be pointed
 * at a real tracking code.
 */
package ir.telritec.badpa;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.activity.LoginActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.view.ProgressView;
import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J1-J5 from the app's start (launch, onboarding, sign up, log in, SMS verification), then the
 * form checks, error answers, the offline path and the notification routing they rest on.
 */
public class AccountJobsTest extends AppTest {

    /**
     * NAME, MOBILE, REFER and CODE are the ids of the login screen's inputs, which the tests look
     * up with findViewById.
     */
    private static final int NAME = 281745, MOBILE = 241746, REFER = 78487, CODE = 542202;

    /**
     * signUpForm sets this, so smsCodeResendSupportAndVerify can hand the login result back to the
     * same PreLoginActivity.
     */
    private PreLoginActivity preLogin;

    /**
     * The launch screen ends in one of two ways, by starting the next activity or by showing a
     * dialog, so the wait accepts either.
     */
    private void launch() {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || dialog() != null);
    }

    private LoginActivity open(PreLoginActivity preLogin, String button) {
        find(preLogin, button).performClick();
        return next(LoginActivity.class);
    }

    /**
     * Each step's button carries a tag equal to its label, so the same text names both the step
     * and the button.
     */
    private void submit(LoginActivity login, String step) {
        login.getWindow().getDecorView().findViewWithTag(step).performClick();
    }

    private void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Runs the main looper's clock alone (no network in between). */
    private static void clock(long ms) {
        // idleFor runs every task that falls due within ms and moves the fake clock by exactly
        // that much, which keeps the countdown readings below exact.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The SMS step is recognised by its prompt text being on screen.
     */
    private boolean onSmsStep(LoginActivity login) {
        return find(login, "همینک یک پیامک به شماره تلفن") != null;
    }

    /**
     * Three launches: with no user it goes to onboarding, once signed in it goes to MainActivity,
     * and when the backend demands an update it shows a blocking dialog.
     */
    @Test
    public void launchRoutesByUpdateAndSignIn() {
        launch();
        next(PreLoginActivity.class);

        signIn("09125000101", "مریم", 0);
        launch();
        next(MainActivity.class);

        // The flag is reset in finally, so the backend returns to normal answers even when an
        // assertion fails.
        backend.setUpdate(true);
        try {
            launch();
            assertEquals("برای استفاده از برنامه نیاز به نسخه جدید دارید.", dialog());
            assertNull(shadowOf(app).peekNextStartedActivity());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Intent browser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Attributes.URL, browser.getDataString());
            // The dialog is still shown after the browser opens, so the app cannot be used past
            // it.
            assertNotNull(dialog());
        } finally {
            backend.setUpdate(false);
        }
    }

    @Test
    public void onboardingSlidesAndOpensLoginOrSignUp() {
        launch();
        PreLoginActivity preLogin = next(PreLoginActivity.class);
        ViewPager pager = first(preLogin.getWindow().getDecorView(), ViewPager.class);
        // Onboarding has three pages; after a move to the last one and 500 ms of idling, that
        // page's text is found.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle(500);
        assertNotNull(find(preLogin, "آرامش خیال شما با خدمتی ارزان تر"));
        LoginActivity login = open(preLogin, "ورود");
        // The intent action carries the mode constant as text, and only the sign-up mode shows the
        // name field.
        assertEquals(String.valueOf(PreLoginActivity.LOGIN), login.getIntent().getAction());
        assertNull(login.findViewById(NAME));
        login = open(preLogin, "ثبت نام");
        assertEquals(String.valueOf(PreLoginActivity.SIGNUP), login.getIntent().getAction());
        assertNotNull(login.findViewById(NAME));
    }

    private LoginActivity signUpForm(String name, String mobile) {
        launch();
        preLogin = next(PreLoginActivity.class);
        LoginActivity login = open(preLogin, "ثبت نام");
        type(login, NAME, name);
        type(login, MOBILE, mobile);
        submit(login, "ثبت نام");
        return login;
    }

    /**
     * The SMS prompt has to echo the number that was typed, and the backend has to have issued a
     * code for it.
     */
    @Test
    public void signUpReachesSmsStep() {
        LoginActivity login = signUpForm("علی", "09125000301");
        waitFor(() -> onSmsStep(login));
        assertTrue(find(login, "همینک یک پیامک به شماره تلفن").getText().toString().contains("09125000301"));
        assertNotNull(find(login, "تایید شماره"));
        assertNotNull(backend.smsCode("09125000301"));
    }

    @Test
    public void logInReachesSmsStep() {
        backend.addUser("09125000401", "رضا", 0);
        launch();
        LoginActivity login = open(next(PreLoginActivity.class), "ورود");
        type(login, MOBILE, "09125000401");
        submit(login, "ورود");
        waitFor(() -> onSmsStep(login));
        assertNotNull(backend.smsCode("09125000401"));
    }

    /**
     * The countdown runs 60 s. At 1 s it reads 0:59, and a tap at 30 s does not restart it, since
     * 1 s later it reads 0:29. At 60 s the plain label comes back, and a tap then restarts it at
     * 0:59 once the progress view leaves waiting mode.
     */
    @Test
    public void smsCodeResendSupportAndVerify() {
        // The field is static, so it is cleared to keep a value left by another test out of this
        // one.
        BackUpActivity.CALL_CENTER_PHONE = null;
        LoginActivity login = signUpForm("سارا احمدی", "09125000501");
        waitFor(() -> onSmsStep(login));
        TextView resend = find(login, "ارسال مجدد کد");
        clock(1000);
        assertEquals("ارسال مجدد کد  0:59", resend.getText().toString());
        clock(29000);
        resend.performClick();
        clock(1000);
        assertEquals("ارسال مجدد کد  0:29", resend.getText().toString());
        clock(29000);
        assertEquals("ارسال مجدد کد", resend.getText().toString());
        resend.performClick();
        waitFor(() -> resend.getText().toString().equals("ارسال مجدد کد  0:59")
                && login.initLogin.progressView.current_mode != ProgressView.TYPE_WAITING);

        find(login, "تماس با پشتیبانی").performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The support button dials the backend's call-center number.
        assertEquals("tel:" + Backend.CENTER_PHONE, dial.getDataString());

        type(login, CODE, backend.smsCode("09125000501"));
        submit(login, "تایید شماره");
        // A correct code finishes the login screen with RESULT_OK and stores the signed-in user
        // with the name typed at sign-up.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(Utils.isSigned(app));
        assertEquals("سارا احمدی", UserInstance.getUser(app).getName());
        // The login intent is given back as the request, and PreLoginActivity answers the OK
        // result by starting MainActivity.
        shadowOf(preLogin).receiveResult(login.getIntent(), Activity.RESULT_OK, null);
        next(MainActivity.class);
    }

    @Test
    public void signUpAndLogInFormChecks() {
        launch();
        PreLoginActivity preLogin = next(PreLoginActivity.class);
        LoginActivity signUp = open(preLogin, "ثبت نام");
        EditText name = signUp.findViewById(NAME), mobile = signUp.findViewById(MOBILE), refer = signUp.findViewById(REFER);
        name.setText("علی");
        // One number is a digit short (10 digits) and one has 11 digits but starts with 08; both
        // are rejected.
        for (String bad : new String[]{"0912500060", "08120000601"}) {
            mobile.setText(bad);
            submit(signUp, "ثبت نام");
            assertEquals(bad, "شماره تلفن وارد شده معتبر نیست.", String.valueOf(mobile.getError()));
        }
        mobile.setText("091250006019");
        // The twelfth digit is dropped, so the field holds at most 11 characters.
        assertEquals("09125000601", mobile.getText().toString());
        name.setText("عل");
        submit(signUp, "ثبت نام");
        // A valid number clears the mobile error, and the check moves on to the name, which has 2
        // characters against a minimum of 3.
        assertNull(mobile.getError());
        assertEquals("نام و نام خانوادگی حداقل باید 3 کاراکتر باشد.", String.valueOf(name.getError()));
        refer.setText("09125000601234567");
        // The referral field is cut at 15 characters.
        assertEquals(15, refer.length());

        LoginActivity logIn = open(preLogin, "ورود");
        mobile = logIn.findViewById(MOBILE);
        mobile.setText("0912500060");
        submit(logIn, "ورود");
        assertEquals("شماره تلفن وارد شده معتبر نیست.", String.valueOf(mobile.getError()));
        // After idling, neither form may have reached the SMS step, and no code may exist for the
        // number.
        idle(1000);
        assertFalse(onSmsStep(signUp) || onSmsStep(logIn));
        assertNull(backend.smsCode("09125000601"));
    }

    /**
     * An unknown number makes the backend answer with an error, which is shown as a dialog instead
     * of the SMS step.
     */
    @Test
    public void errorAnswerIsShown() {
        launch();
        LoginActivity logIn = open(next(PreLoginActivity.class), "ورود");
        type(logIn, MOBILE, "09125000701");
        submit(logIn, "ورود");
        waitFor(() -> "کاربری با این شماره یافت نشد، ثبت نام کنید".equals(dialog()));
        assertFalse(onSmsStep(logIn));
    }

    @Test
    public void offlineLaunchOffersRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so that it can be restored before retry.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertEquals("اتصال با اینترنت میسر نیست.", dialog());
        assertNull(shadowOf(app).peekNextStartedActivity());
        // The network is restored first, so the retry tap gets through and the app moves on to
        // onboarding.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(PreLoginActivity.class);
    }

    @Test
    public void launchGoesOnWhenLocationIsDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> shadowOf(launch).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(launch).getLastRequestedPermission();
        // This discards any activity started before the permission answer, so the later check sees
        // only the one that follows the denial.
        shadowOf(app).getNextStartedActivity();
        // Both permissions are denied, and the launch still moves on to onboarding.
        launch.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(PreLoginActivity.class);
    }

    /**
     * The backend is set to demand an update, yet a launch carrying TAG_ORDER shows no update
     * dialog.
     */
    @Test
    public void orderFromNotificationSkipsHandshakeAndOpensTheOrder() {
        List<String> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getStringExtra("TAG_ORDER"));
            }
        }, new IntentFilter("TAG_ORDER"));
        String code;
        backend.setUpdate(true);
        try {
            // The first launch, with code GB1, happens while no user is signed in; it goes to
            // onboarding and broadcasts nothing.
            Robolectric.buildActivity(LaunchActivity.class, new Intent(app, LaunchActivity.class).putExtra("TAG_ORDER", "GB1")).setup();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || dialog() != null);
            next(PreLoginActivity.class);
            code = order(signIn("09125000801", "نگار", 0).getToken(), backend.port(), "cash");
            Robolectric.buildActivity(LaunchActivity.class, new Intent(app, LaunchActivity.class).putExtra("TAG_ORDER", code)).setup();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || dialog() != null);
        } finally {
            backend.setUpdate(false);
        }
        assertNull(dialog());
        // Only the signed-in launch broadcast its order code, and exactly once.
        assertEquals(Collections.singletonList(code), heard);
        next(MainActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), request.getComponent().getClassName());
        // After MainActivity starts, RequestActivity is opened with the order code inside its
        // action.
        assertTrue(request.getAction().contains(code));
    }

    /** An order placed by this customer (as the order screen sends it); returns its tracking code. */
    public static String order(String token, int port, String payment) {
        try {
            // request_id comes from System.nanoTime, so it differs on every call.
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/api/teez/ride_request/?request_id=" + System.nanoTime()).openConnection();
            http.setRequestMethod("POST");
            http.setRequestProperty("USERToken", token);
            http.setDoOutput(true);
            // One ride sits under ride_0, with its coordinates as strings and each geo object
            // holding only knownName.
            http.getOutputStream().write(("{\"ride_0\":{\"service_type\":\"express2\",\"payment_method\":\"" + payment + "\",\"sender_lat\":\"35.70\","
                    + "\"sender_lng\":\"51.40\",\"receiver_lat\":\"35.75\",\"receiver_lng\":\"51.42\","
                    + "\"sender_geo\":{\"knownName\":\"تهران, ونک\"},\"receiver_geo\":{\"knownName\":\"تهران, تجریش\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
            // The \A delimiter makes next() return the whole response body in one piece.
            String body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
            // The path order_data.tracking_code matches the layout that RequestModel reads.
            return new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("order_data").get("tracking_code").getAsString();
        } catch (IOException e) {
            // An I/O failure is rethrown as AssertionError, so the test fails with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
