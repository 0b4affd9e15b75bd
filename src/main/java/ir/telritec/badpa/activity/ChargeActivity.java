/*
 * Shows the user's balance and opens a web top-up page for a chosen amount. onCreate finishes at
 * once when no user is stored. Otherwise it builds the view through InitCharge, fetches the
 * balance with a retrying progress view, and registers a local receiver so pushed balance updates
 * refresh the shown amount. A click builds the top-up URL from the user's tokens and the selected
 * value, checks the amount and opens the URL in a browser. isClosed, set by finish and onDestroy,
 * stops network callbacks from touching a closed screen.
 */
package ir.telritec.badpa.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitCharge;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChargeActivity extends AppCompatActivity implements View.OnClickListener {
    public static final String DEFAULT = "DEFAULT";
    /**
     * Read from the DEFAULT extra and 0 when that extra is missing.
     */
    public double value;
    public boolean isClosed;
    private InitCharge initCharge;
    private String route;
    /**
     * Taken from the launching intent's action, and when present it is added to the top-up URL as
     * the o parameter.
     */
    private String order_code;
    private UserModel userModel;
    /**
     * Handles MessagingService.ACTION_BALANCE broadcasts by parsing the DATA_ extra as a double. A
     * missing extra is ignored, and a non-numeric one is caught and only logged.
     */
    private BroadcastReceiver balance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String balance = intent.getStringExtra("DATA_");
                if (balance != null) {
                    initCharge.setTextPrice(Double.valueOf(balance));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order_code = getIntent().getAction();
        value = getIntent().getDoubleExtra(DEFAULT, 0);
        userModel = UserInstance.getUser(this);
        // With no stored user, finish is called and no view, request or receiver is set up.
        if (userModel == null)
            finish();
        else {
            initCharge = new InitCharge(this);
            setContentView(initCharge.getView());
            getCash();
            setBroad();
        }
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
        super.onDestroy();
    }

    private void setBroad() {
        LocalBroadcastManager.getInstance(this).registerReceiver(balance, new IntentFilter(MessagingService.ACTION_BALANCE));
    }

    private void getCash() {
        initCharge.progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                getCash();
            }
        });
        initCharge.progressView.showProgress(ProgressView.TYPE_WAITING);
        new Rest(this).getCash(UserInstance.getUser(this), new RestInterface() {
            @Override
            public void onResponse(String response) {
                if (!isClosed) {
                    MoneyModel model = new Gson().fromJson(response, MoneyModel.class);
                    // Gson gives null for a null or empty body, which shows the error state
                    // instead of a balance.
                    if (model == null) {
                        initCharge.progressView.showProgress(ProgressView.TYPE_ERROR);
                    } else {
                        initCharge.progressView.hideProgress();
                        initCharge.show(model);
                    }
                }
            }

            @Override
            public void onError(String error) {
                if (!isClosed) {
                    initCharge.progressView.showProgress(ProgressView.TYPE_ERROR);
                    ErrorUtil.classify(error, initCharge.progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!isClosed)
                    initCharge.progressView.showProgress(ProgressView.TYPE_INTERNET);
            }
        });
    }

    /**
     * Example: with p = 1000 and no order code the route is CONSOLE/topup_credit?a=<API
     * token>&t=<token>&p=1000.0, since a double is concatenated with its decimal part.
     */
    private void setRoute(double p) {
        if (order_code == null)
            route = Attributes.CONSOLE + "/topup_credit?a=" + userModel.getAPI_token() + "&t=" + userModel.getToken() + "&p=" + p;
        else
            route = Attributes.CONSOLE + "/topup_credit?a=" + userModel.getAPI_token() + "&t=" + userModel.getToken() + "&p=" + p + "&o=" + order_code;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        isClosed = true;
        super.finish();
    }

    @Override
    public void onClick(View v) {
        setRoute(initCharge.selected_value);
        // A value of 0 means nothing was selected, any other value under 500 is below the minimum
        // top-up, and only 500 or more opens the page.
        if (initCharge.selected_value == 0)
            Toast.makeText(this, "مبلغی انتخاب نشده است", Toast.LENGTH_LONG).show();
        else if (initCharge.selected_value < 500)
            Toast.makeText(this, "حداقل شارژ 500 تومان است", Toast.LENGTH_LONG).show();
        else
            openUrl();
    }

    private void openUrl() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pinning the package makes startActivity throw ActivityNotFoundException when that app is
        // absent, which the catch below handles.
        intent.setPackage("com.android.chrome");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            // Chrome browser presumably not installed,
            // so allow user to choose browser
            intent.setPackage(null);
            // This second startActivity is outside the try, so if no app handles the URL at all
            // the exception propagates.
            startActivity(intent);
        }
    }
}
