/*
 * Hosts an address screen whose view and data come from an InitAddress built from the launching
 * intent's extras and action. A chosen address goes back to the caller through sendResult as a
 * RESULT_OK intent, while pressing back closes the screen without a result.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitAddress;
import ir.telritec.badpa.model.shipment.AddressListModel;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AddressActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 421;
    public static final String TYPE = "TYPE";
    public static final String FLAG = "FLAG";
    public static final String LAT = "LAT";
    public static final String LONG = "LONG";
    private InitAddress initAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A latitude of 0 counts as no location given, so a point exactly on the equator also
        // takes the constructor without coordinates.
        if (getLat() != 0)
            initAddress = new InitAddress(this, getType(), getIntent().getAction(), getFlag(), getLat(), getLong());
        else
            initAddress = new InitAddress(this, getType(), getIntent().getAction(), getFlag());
        setContentView(initAddress.getView());
        initAddress.setData();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back finishes with no result set, so the caller sees the default cancelled result.
        sendResult(null);
    }

    private int getType() {
        return getIntent().getIntExtra(TYPE, 0);
    }

    private boolean getFlag() {
        return getIntent().getBooleanExtra(FLAG, false);
    }

    private double getLat() {
        return getIntent().getDoubleExtra(LAT, 0);
    }

    private double getLong() {
        return getIntent().getDoubleExtra(LONG, 0);
    }

    public void sendResult(AddressListModel.AddressModel model) {
        if (model != null) {
            // The model's JSON is carried as the intent action string, so the receiver must read
            // getAction rather than an extra.
            Intent intent = new Intent(new Gson().toJson(model));
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    public void update() {
        initAddress.isFaved = false;
        initAddress.setData();
    }
}
