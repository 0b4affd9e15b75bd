/*
 * Robolectric tests of the wallet. A top-up starts from the charge screen, the test fetches the
 * payment page itself as the browser would, and then waits for the new balance. The transaction
 * list must show signed amounts and Jalali dates, and the charge screen must enforce its minimum
 * amount. Screens are reached through another test class's drawer helpers, and ICU's Persian
 * calendar gives the date the transactions must show.
 */
package ir.telritec.badpa;

import android.content.Intent;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.MoneyActivity;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Attributes;

import static ir.telritec.badpa.AccountJobsTest.order;
import static ir.telritec.badpa.DrawerJobsTest.drawer;
import static ir.telritec.badpa.DrawerJobsTest.main;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs J16 (charge wallet) and J17 (transactions) from the app's start, and the top-up minimum.
 */
public class WalletJobsTest extends AppTest {

    /** Opens the page as the browser would; returns its text. */
    private static String browse(String url) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, http.getResponseCode());
        // The \A delimiter matches only at the start of input, so next() returns the whole body;
        // an empty body makes next() throw.
        return new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Today's Jalali date in Tehran, as ICU's Persian calendar gives it. */
    private static String jalaliToday() {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"), new ULocale("fa_IR@calendar=persian"));
        today.setTime(new Date());
        // ICU's MONTH counts from 0, so a value of 6 prints as 07; Locale.US keeps the digits
        // ASCII in the zero-padded yyyy/MM/dd form.
        return String.format(Locale.US, "%04d/%02d/%02d", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void topUpOpensPaymentPageAndNewBalanceArrivesByPush() throws IOException {
        UserModel user = signIn("09125002001", "پویا", 2000);
        order(user.getToken(), backend.port(), "cash");
        MainActivity main = main(this);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runServices();
        // The service must have joined before the top-up, since the new balance is awaited by push
        // without reopening the screen.
        waitFor(() -> backend.joined("09125002001"));
        drawer(this, main).findViewWithTag("افزایش اعتبار").performClick();
        ChargeActivity charge = next(ChargeActivity.class);
        waitFor(() -> find(charge, "اعتبار فعلی") != null);
        assertTrue(find(charge, "اعتبار فعلی").getText().toString().contains("2,000"));
        find(charge, "10,000").performClick();
        find(charge, "پرداخت").performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The amount goes into the URL as a double, so 10,000 is sent as 10000.0.
        assertEquals(Attributes.CONSOLE + "/topup_credit?a=" + user.getAPI_token() + "&t=" + user.getToken() + "&p=10000.0", page.getDataString());
        assertTrue(browse(page.getDataString()).contains("پرداخت با موفقیت انجام شد"));
        // The 2,000 shown at start plus the 10,000 paid gives 12000, expected here without a
        // thousands separator.
        waitFor(() -> find(charge, "12000") != null);
    }

    @Test
    public void transactionsShowSignedAmountsCommentsAndJalaliDates() throws IOException {
        // Taken before the work and compared again after it, so a run that crosses midnight in
        // Tehran still matches one of the two dates.
        String before = jalaliToday();
        UserModel user = signIn("09125002101", "ترانه", 0);
        browse(Attributes.CONSOLE + "/topup_credit?a=" + user.getAPI_token() + "&t=" + user.getToken() + "&p=30000");
        String code = order(user.getToken(), backend.port(), "credit");
        MainActivity main = main(this);
        drawer(this, main).findViewWithTag("تراکنش ها").performClick();
        MoneyActivity money = next(MoneyActivity.class);
        waitFor(() -> all(money.getWindow().getDecorView(), CardView.class).size() == 2);
        List<CardView> cards = all(money.getWindow().getDecorView(), CardView.class);
        // Card 0 is the order's payment and card 1 the top-up: debits carry a minus after the
        // number, credits a plus.
        String paid = first(cards.get(0), TextView.class).getText().toString();
        assertTrue(paid, paid.matches("[\\d,]+- تومان"));
        assertEquals("30,000+ تومان", first(cards.get(1), TextView.class).getText().toString());
        String detail = all(cards.get(0), TextView.class).get(1).getText().toString();
        assertTrue(detail, detail.matches("پرداخت سفارش " + code + "\n\\d\\d:\\d\\d   (" + before + "|" + jalaliToday() + ")"));
        assertTrue(all(cards.get(1), TextView.class).get(1).getText().toString().startsWith("افزایش اعتبار\n"));
    }

    @Test
    public void topUpNeedsAnAmountOfAtLeastFiveHundred() {
        signIn("09125002201", "آرش", 0);
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, new Intent(app, ChargeActivity.class)).setup().get();
        waitFor(() -> find(charge, "اعتبار فعلی") != null);
        AppCompatEditText amount = first(charge.getWindow().getDecorView(), AppCompatEditText.class);
        amount.setText("");
        find(charge, "پرداخت").performClick();
        assertEquals("مبلغی انتخاب نشده است", ShadowToast.getTextOfLatestToast());
        amount.setText("499");
        find(charge, "پرداخت").performClick();
        assertEquals("حداقل شارژ 500 تومان است", ShadowToast.getTextOfLatestToast());
        // Nothing was taken from the queue since the two refused taps, so null shows neither of
        // them started the payment page.
        assertNull(shadowOf(app).getNextStartedActivity());
        amount.setText("500");
        find(charge, "پرداخت").performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("&p=500.0"));
    }
}
