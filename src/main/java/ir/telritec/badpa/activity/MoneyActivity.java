/*
 * Shows the user's credit. Without a stored user it finishes at once; otherwise it builds the
 * InitMoney view, loads the balance over REST and then follows balance broadcasts. Each REST
 * callback returns early once isClosed is set by finish or onDestroy, so results arriving after
 * the screen closes are dropped. The progress view shows waiting, error or no-internet states, and
 * its retry runs getCash again.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitMoney;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MoneyActivity extends AppCompatActivity {
   private InitMoney initMoney;
    private boolean isClosed;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there is no user, initMoney stays null and setBroad is never called.
        if(UserInstance.getUser(this)==null) {
            finish();
        }else{
            initMoney=new InitMoney(this);
            setContentView(initMoney.getView());
            getCash();
            setBroad();
        }
    }
    @Override
    public void finish() {
        isClosed=true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        isClosed=true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
        super.onDestroy();
    }

    private void setBroad(){
        LocalBroadcastManager.getInstance(this).registerReceiver(balance,new IntentFilter(MessagingService.ACTION_BALANCE));
    }
    /**
     * Replaces the displayed price with the DATA_ string parsed as a double; non-numeric text is
     * caught and ignored.
     */
    private BroadcastReceiver balance=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String balance = intent.getStringExtra("DATA_");
                if(balance!=null) {
                    initMoney.setTextPrice(Double.valueOf(balance));
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };
    private void getCash(){
        // Retry re-enters getCash, which installs this same interface again and returns to the
        // waiting state.
        initMoney.progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
            getCash();
            }
        });
        initMoney.progressView.showProgress(ProgressView.TYPE_WAITING);
        new Rest(this).getCash(UserInstance.getUser(MoneyActivity.this), new RestInterface() {
            @Override
            public void onResponse(String json) {
                if(isClosed)return;
                MoneyModel moneyModel=new Gson().fromJson(json,MoneyModel.class);
                // A null model shows the error state; Gson returns null for an empty body, for
                // example.
                if(moneyModel==null){
                    initMoney.progressView.showProgress(ProgressView.TYPE_ERROR);
                }else{
                    initMoney.progressView.hideProgress();
                    initMoney.setData(moneyModel);
                }
            }

            @Override
            public void onError(String error) {
                if(isClosed)return;
                initMoney.progressView.showProgress(ProgressView.TYPE_ERROR);
                ErrorUtil.classify(error,initMoney.progressView);
            }

            @Override
            public void onInternet() {
                if(isClosed)return;
                initMoney.progressView.showProgress(ProgressView.TYPE_INTERNET);
            }

        });

    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
