/*
 * Entry screen shown before login. Clicks open LoginActivity in login or sign-up mode; an OK
 * result opens MainActivity and closes this screen.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ir.telritec.badpa.R;
import ir.telritec.badpa.init.InitPreLogin;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PreLoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * As strings, these values are the action handed to LoginActivity.
     */
    public static final int LOGIN =8471454;
    public static final int SIGNUP =8471474;
    /**
     * Ties the LoginActivity launch in onClick to the result check in onActivityResult.
     */
    public static final int REQUEST_CODE =201;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new InitPreLogin(this).getView());
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        intent.setClass(this,LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Any clicked view other than the login button opens sign-up.
        if(v.getId()== R.id.login_button)
            intent.setAction(String.valueOf(LOGIN));
        else
            intent.setAction(String.valueOf(SIGNUP));
        // Started for a result so that onActivityResult learns whether login or sign-up succeeded.
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE:
                // Any non-OK result leaves the user on this screen to try again.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    // Finishing removes this screen from the back stack, so back from MainActivity
                    // does not return here.
                    finish();
                }
                break;
        }
    }
}
