/*
 * Shows a call-center phone number, fetching it from the server once and caching it in a static
 * field for later instances. onCreate builds the view through InitBackUp and calls sendRequest.
 * sendRequest either shows the cached number or starts a request behind a progress view whose
 * retry calls sendRequest again. The isClosed flag, set by finish and onDestroy, keeps a late
 * response from updating a closed screen.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitBackUp;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.CallCenterModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BackUpActivity extends AppCompatActivity {
    /**
     * Static, so the phone number fetched once is reused by later instances without a new request.
     */
    public static String CALL_CENTER_PHONE;
    private InitBackUp initBackUp;
    /**
     * Never reset to false, so once it is set no later response for this instance updates the
     * view.
     */
    private boolean isClosed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBackUp = new InitBackUp(this);
        setContentView(initBackUp.getView());
        sendRequest();
    }

    private void sendRequest() {
        if (CALL_CENTER_PHONE != null)
            initBackUp.setNumber(CALL_CENTER_PHONE);
        else {
            initBackUp.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    sendRequest();
                }
            });
            initBackUp.progressView.showProgress(ProgressView.TYPE_WAITING);
            new Rest(this).getCallCenter(UserInstance.getUser(this), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    // Progress is hidden even when the screen is closed or the body is null, and a
                    // null body leaves the view empty with no error or retry.
                    initBackUp.progressView.hideProgress();
                    if (!isClosed && response != null) {
                        CallCenterModel model = new Gson().fromJson(response, CallCenterModel.class);
                        // A JSON null body parses to no model and is shown as an error with retry.
                        if (model == null) {
                            initBackUp.progressView.showProgress(ProgressView.TYPE_ERROR);
                            return;
                        }
                        // Stored only after a successful parse, so a failed request leaves the
                        // cache null and the next call or retry asks the server again.
                        CALL_CENTER_PHONE = model.getCENTER_PHONE();
                        initBackUp.setNumber(CALL_CENTER_PHONE);
                    }
                }

                @Override
                public void onError(String error) {
                    // TYPE_ERROR is shown first, then ErrorUtil adjusts the same progress view for
                    // the specific error.
                    initBackUp.progressView.showProgress(ProgressView.TYPE_ERROR);
                    ErrorUtil.classify(error, initBackUp.progressView);
                }

                @Override
                public void onInternet() {
                    initBackUp.progressView.showProgress(ProgressView.TYPE_INTERNET);
                }
            });
        }
    }

    @Override
    public void finish() {
        // Set before super.finish so that a response arriving while the activity closes is
        // dropped.
        isClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
