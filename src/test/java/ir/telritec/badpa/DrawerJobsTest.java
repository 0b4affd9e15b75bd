/*
 * Drives the drawer and the screens reached from it, starting each test from LaunchActivity for a
 * customer signed in through signIn, against the shared test backend. main launches the app and
 * takes the MainActivity it starts. drawer opens the side drawer and keeps drawing frames until it
 * is open and visible. The private tap clicks a drawer row found by its tag and reports which
 * screen the click started. Orders are placed through AccountJobsTest.order with the customer's
 * token. Started activities are read from the application's queue: next opens them where a test
 * goes on into that screen, while intents aimed at other apps are only inspected.
 */
package ir.telritec.badpa;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.MoneyActivity;
import ir.telritec.badpa.activity.PreLoginActivity;
import ir.telritec.badpa.activity.ProfileActivity;
import ir.telritec.badpa.activity.ReferActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.view.AppButton;
import stubs.backend.Backend;

import static ir.telritec.badpa.AccountJobsTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J6, J7, J18, J19 and J20 from the app's start: order history, the drawer, profile and log
 * out, referral and support.
 */
public class DrawerJobsTest extends AppTest {

    /** Launches the app for a signed-in customer and returns the main screen it opens. */
    static MainActivity main(AppTest test) {
        // A signed-in customer's launch must start MainActivity; next fails on any other screen.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        test.waitFor(() -> shadowOf(test.app).peekNextStartedActivity() != null);
        return test.next(MainActivity.class);
    }

    /** Draws one frame of the window as the display would (Robolectric draws none by itself). */
    static boolean frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap matches the window's size; frame returns true so it can lead a condition
        // joined with && and run on every poll.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Opens the drawer with the toolbar button and returns it once shown. */
    static View drawer(AppTest test, MainActivity main) {
        // The first AppButton in drawing order is taken as the toolbar's drawer button.
        first(main.getWindow().getDecorView(), AppButton.class).performClick();
        View drawer = main.initMain.layout.getChildAt(1);
        // frame runs on each poll, so the drawer's slide from the right, which advances as the
        // window is drawn, can finish.
        test.waitFor(() -> frame(main) && main.initMain.layout.isDrawerOpen(Gravity.RIGHT) && drawer.getVisibility() == View.VISIBLE);
        return drawer;
    }

    /** Taps the drawer row with this label and returns the screen it starts, or null. */
    private String tap(View drawer, String label) {
        // Rows carry their label as tag; getNextStartedActivity removes the intent, so each tap is
        // judged alone, and null means the row started nothing.
        drawer.findViewWithTag(label).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void historyListsOrdersRefreshesAndOffersUpdate() {
        UserModel user = signIn("09125001001", "کاوه", 0);
        order(user.getToken(), backend.port(), "cash");
        MainActivity main = main(this);
        RecyclerView list = first(main.getWindow().getDecorView(), RecyclerView.class);
        // One cash order means exactly one card once the history has loaded.
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        // find matches the start of a text, so the origin and destination lines are found by their
        // first words.
        assertNotNull(find(card, " ونک"));
        assertNotNull(find(card, " تجریش"));
        assertNotNull(find(card, "ثبت شد"));
        assertNotNull(find(card, "پرداخت نقدی توسط فرستنده"));
        // The status text has three lines: a comma-grouped price with the currency word, a date
        // whose year begins with 14, and an hh:mm time.
        String status = ((android.widget.TextView) card.findViewById(824836)).getText().toString();
        assertTrue(status, status.matches("[\\d,]+ تومان\n14\\d\\d/\\d\\d/\\d\\d\n\\d\\d:\\d\\d"));

        order(user.getToken(), backend.port(), "cash");
        // With upgrade on, the refresh after a second order must load both cards and show the
        // new-version notice; finally turns it off because the backend is shared by every test.
        backend.setUpgrade(true);
        try {
            // onRefresh is called directly, as a pull-to-refresh would call it.
            main.onRefresh();
            waitFor(() -> list.getChildCount() == 2);
        } finally {
            backend.setUpgrade(false);
        }
        waitFor(() -> find(main, "نسخه جدید نرم افزار موجود است") != null);
    }

    @Test
    public void drawerShowsUserAndOpensEachScreen() {
        signIn("09125001101", "بهار", 12500);
        MainActivity main = main(this);
        View drawer = drawer(this, main);
        // A credit of 12500 is shown grouped as 12,500 with the currency word.
        waitFor(() -> find(drawer, "اعتبار 12,500 تومان") != null);
        assertNotNull(find(drawer, "بهار"));
        assertEquals(RequestActivity.class.getName(), tap(drawer, "سفارش جدید"));
        assertEquals(ChargeActivity.class.getName(), tap(drawer, "افزایش اعتبار"));
        assertEquals(MoneyActivity.class.getName(), tap(drawer, "تراکنش ها"));
        assertEquals(AddressActivity.class.getName(), tap(drawer, "مشاهده آدرس ها"));
        assertEquals(SelectActivity.class.getName(), tap(drawer, "اضافه کردن آدرس"));
        assertEquals(BackUpActivity.class.getName(), tap(drawer, "پشتیبانی"));
        assertEquals(ReferActivity.class.getName(), tap(drawer, "اعتبار رایگان"));
        assertEquals(ProfileActivity.class.getName(), tap(drawer, "پروفایل کاربری"));
        // The history row starts no screen; the drawer must then close.
        assertNull(tap(drawer, "سوابق سفارشات"));
        waitFor(() -> frame(main) && !main.initMain.layout.isDrawerVisible(Gravity.RIGHT));
    }

    @Test
    public void profileEditRenamesDrawerAndLogOutReturnsToLaunch() {
        signIn("09125001201", "دارا", 0);
        MainActivity main = main(this);
        View drawer = drawer(this, main);
        drawer.findViewWithTag("پروفایل کاربری").performClick();
        ProfileActivity profile = next(ProfileActivity.class);
        // In drawing order the first field is the name and the second the email.
        List<AppCompatEditText> fields = all(profile.getWindow().getDecorView(), AppCompatEditText.class);
        fields.get(0).setText("دارا دارایی");
        fields.get(1).setText("dara@example.com");
        find(profile, "ثبت تغییرات").performClick();
        // Saving finishes the profile screen; the new values must be stored for the user and shown
        // in the still-open drawer.
        waitFor(profile::isFinishing);
        assertEquals("دارا دارایی", UserInstance.getUser(app).getName());
        assertEquals("dara@example.com", UserInstance.getUser(app).getEmail());
        waitFor(() -> find(drawer, "دارا دارایی") != null);

        drawer.findViewWithTag("پروفایل کاربری").performClick();
        profile = next(ProfileActivity.class);
        ((View) find(profile, "خروج از حساب کاربری").getParent()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging out finishes the main screen, clears the signed flag and starts LaunchActivity,
        // which goes on to PreLoginActivity.
        waitFor(main::isFinishing);
        assertFalse(Utils.isSigned(app));
        next(LaunchActivity.class);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        next(PreLoginActivity.class);
    }

    /** An installed app that takes this action on this scheme. */
    private void installApp(String name, String action, String scheme) throws Exception {
        // The component is registered with the package manager together with a filter in the
        // DEFAULT category, which implicit starts require, so intents with this action and scheme
        // resolve to it.
        ComponentName component = new ComponentName("org.example." + name, "org.example." + name + ".Compose");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void referralSharesTextWithMobile() throws Exception {
        installApp("mail", Intent.ACTION_SENDTO, "mailto");
        installApp("sms", Intent.ACTION_VIEW, "sms");
        signIn("09125001301", "نیما", 0);
        MainActivity main = main(this);
        drawer(this, main).findViewWithTag("اعتبار رایگان").performClick();
        ReferActivity refer = next(ReferActivity.class);
        // The referral screen shows the customer's mobile number as the referral code.
        assertNotNull(find(refer, "09125001301"));

        ((View) find(refer, "پیامک").getParent()).performClick();
        // Each share option's row is the parent of its label; every shared text ends with the
        // referral code.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith("کد معرف:09125001301"));
        ((View) find(refer, "ایمیل").getParent()).performClick();
        Intent email = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("کد معرف:09125001301"));
        ((View) find(refer, "تلگرام").getParent()).performClick();
        // The third option wraps a text/plain share in a chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("کد معرف:09125001301"));
    }

    @Test
    public void supportShowsNumberAndDialsIt() {
        // The static is cleared so the support screen shows the number it gets from the backend in
        // this test, not a value left by an earlier test.
        BackUpActivity.CALL_CENTER_PHONE = null;
        signIn("09125001401", "یاس", 0);
        MainActivity main = main(this);
        drawer(this, main).findViewWithTag("پشتیبانی").performClick();
        BackUpActivity support = next(BackUpActivity.class);
        waitFor(() -> find(support, Backend.CENTER_PHONE) != null);
        // The number's grandparent is the card; its second child starts a dial intent with tel:
        // followed by that number.
        View card = (View) find(support, Backend.CENTER_PHONE).getParent().getParent();
        ((ViewGroup) card).getChildAt(1).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + Backend.CENTER_PHONE, dial.getDataString());
    }
}
