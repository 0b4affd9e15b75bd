/*
 * Shows and edits the user's profile. onCreate loads the stored user, builds the InitProfile view,
 * fetches the credit over REST and follows balance broadcasts. cell, name and email hold pending
 * edits, and onClick sends an update only when they differ from the stored user. On success, name
 * and email (not cell) are written into the stored user and saved, the new name is broadcast for
 * MainActivity's drawer, and the screen closes. button and progressView must be assigned before a
 * save, because sendRequest uses both.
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
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitProfile;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {
   private InitProfile initProfile;
   public UserModel user;
    private boolean isClosed;
    /**
     * A null field counts as unedited in onClick.
     */
    public String cell,name,email;
    public AppCompatButton button;
    public ProgressView progressView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user= UserInstance.getUser(this);
        initProfile=new InitProfile(this);
        setContentView(initProfile.getView());
        getCash();
        setBroad();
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
     * Keeps the raw DATA_ string in initProfile.cash, then shows it through getCash and
     * setTextPrice.
     */
    private BroadcastReceiver balance=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String balance = intent.getStringExtra("DATA_");
                if(balance!=null) {
                    initProfile.cash =balance;
                    initProfile.setTextPrice(initProfile.getCash());
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };
    /**
     * Errors and lost connections are ignored here, so the price shown stays whatever initProfile
     * already had.
     */
    private void getCash(){
        new Rest(this).getCash(UserInstance.getUser(this), new RestInterface() {
            @Override
            public void onResponse(String json) {
                if(isClosed)return;
                MoneyModel moneyModel= new Gson().fromJson(json,MoneyModel.class);
                if(moneyModel!=null){
                    // Stored as a string so it takes the same path as a broadcast balance.
                    initProfile.cash =String.valueOf(moneyModel.getUser_credit());
                    initProfile.setTextPrice(initProfile.getCash());
                }
            }

            @Override
            public void onError(String error) {
                if(isClosed)return;
            }

            @Override
            public void onInternet() {
                if(isClosed)return;
            }

        });

    }

    @Override
    public void onClick(View v) {
        // Shows the no-changes toast when all three fields are null, or when all three are
        // non-null and equal the stored values. Any other mix sends the request. For example, name
        // edited to its current value "A" with cell and email null fails the second test, so it
        // still sends.
        if(cell==null&&email==null&&name==null) Toast.makeText(this,"تغییرات اعمال نشده است",Toast.LENGTH_SHORT).show();
        else if((user.getName()!=null&&name!=null&&name.equals(user.getName()))&&
                (user.getCellphone_no()!=null&&cell!=null&&cell.equals(user.getCellphone_no()))&&
                (user.getEmail()!=null&&email!=null&&email.equals(user.getEmail())))
        Toast.makeText(this,"تغییرات اعمال نشده است",Toast.LENGTH_SHORT).show();
        else
            sendRequest();
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    private void sendRequest(){
        // Retry re-sends the same pending cell, name and email values.
        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
            sendRequest();
            }
        });
        progressView.setViews(button);
        progressView.showProgress(ProgressView.TYPE_WAITING);
        // Passes the stored user along with the three pending values as separate arguments; null
        // means that field was not edited.
        new Rest(ProfileActivity.this).updateUser(UserInstance.getUser(ProfileActivity.this),
                new RestInterface() {

            @Override
            public void onResponse(String json) {
                if(name!=null){
                    updateDrawer(name);
                    user.setName(name);
                }
                if(email!=null)
                    user.setEmail(email);
                // Saved before finish so the next screen that reads the stored user sees the new
                // name and email.
                UserInstance.saveUser(user,ProfileActivity.this);
                progressView.hideProgress();
                initProfile.setTextPrice(initProfile.getCash());
                Toast.makeText(ProfileActivity.this,"تغییرات اعمال شد.", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError(String error) {
                progressView.showProgress(ProgressView.TYPE_ERROR);
                ErrorUtil.classify(error,progressView);
            }

            @Override
            public void onInternet() {
                progressView.showProgress(ProgressView.TYPE_INTERNET);
            }
        },cell,name,email);
    }
    /**
     * Uses the action and extra key "UPDATE_NAME" that MainActivity's update_name receiver reads.
     */
    private void updateDrawer(String name) {
        Intent intent=new Intent("UPDATE_NAME");
        intent.putExtra("UPDATE_NAME",name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
