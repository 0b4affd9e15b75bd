/*
 * Hosts the sign-in or sign-up screen built by InitLogin, with the mode chosen by the numeric
 * intent action. userModel gets the push token at start and keeps it current through a local
 * broadcast on SIGN_BROADCAST. launch then merges the server's sign response into that same model,
 * saves it, marks the user signed and returns RESULT_OK. isClosed is set in both finish and
 * onDestroy.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.init.InitLogin;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.user.SignModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {
    public InitLogin initLogin;
    public boolean isClosed;
    /**
     * Parsed from the intent action and compared with PreLoginActivity.LOGIN and SIGNUP both here
     * and in onBackPressed.
     */
    public int action;
    /**
     * Collects the push token first and the sign response fields later, and is saved as the user
     * in launch.
     */
    public UserModel userModel = new UserModel();
    public static final String SIGN_BROADCAST = "SIGN_BROADCAST";
    /**
     * Replaces the stored push identifier with the PUSH_TOKEN_ID extra; if that extra is missing,
     * the identifier becomes null.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String push_id = intent.getStringExtra("PUSH_TOKEN_ID");
            userModel.setPush_notif_identifier(push_id);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must send a numeric action string; a missing or non-numeric one makes
        // Integer.parseInt throw NumberFormatException.
        action = Integer.parseInt(getIntent().getAction());
        initLogin = new InitLogin(this);
        setContentView(initLogin.getView());
        // Only LOGIN selects the sign-in view; every other value shows sign-up.
        if (action == PreLoginActivity.LOGIN)
            initLogin.setView("ورود");
        else
            initLogin.setView("ثبت نام");
        setBroad();
    }

    /**
     * Seeds the current token before registering, so userModel holds a token even when no
     * broadcast arrives; onDestroy unregisters the receiver.
     */
    private void setBroad() {
        String push_token = Utils.getToken(this);
        userModel.setPush_notif_identifier(push_token);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(SIGN_BROADCAST));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void finish() {
        isClosed = true;
        super.finish();
    }

    /**
     * Copies mobile, token, name and email from the response (email goes into both email fields)
     * while keeping the push identifier already set. It then saves the user, marks them signed and
     * finishes with RESULT_OK.
     */
    public void launch(String response) {
        SignModel sign = new Gson().fromJson(response, SignModel.class);
        userModel.setCellphone_no(sign.getUser_data().getMobile_no());
        userModel.setToken(sign.getUser_data().getToken());
        userModel.setName(sign.getUser_data().getName());
        userModel.setUser_email(sign.getUser_data().getEmail());
        userModel.setEmail(sign.getUser_data().getEmail());
        UserInstance.saveUser(userModel, this);
        Utils.setSigned(this);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The terms dialog cannot be cancelled, so accepting is the only way out; acceptance is
     * recorded with Utils.setTerms before launch runs.
     */
    private void showAgreement(final String response) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("قوانین و مقررات").setMessage(getResources().getString(R.string.terms));
        builder.setPositiveButton("تایید میکنم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Utils.setTerms(LoginActivity.this);
                launch(response);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        DialogUtil.show(dialog, this);
    }

    @Override
    public void onBackPressed() {
        if (initLogin.progressView != null && initLogin.progressView.current_mode == ProgressView.TYPE_WAITING) {
            // back is ignored while a request is in progress
        } else {
            // From the number-confirmation step, back returns to the entry step of the same mode;
            // from any other step it finishes the activity.
            if (action == PreLoginActivity.LOGIN && initLogin.current_step.equals("تایید شماره"))
                initLogin.setView("ورود");
            else if (action == PreLoginActivity.SIGNUP && initLogin.current_step.equals("تایید شماره"))
                initLogin.setView("ثبت نام");
            else
                finish();
        }
    }
}
