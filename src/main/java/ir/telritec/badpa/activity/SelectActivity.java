/*
 * Lets the user pick a point on a map, optionally starting from an address passed as JSON in the
 * launch intent's action. InitSelect builds the view and map. checkData centers the camera on a
 * preloaded point and, after a delay, runs onMapSelect, which hands the point to a BookmarkView
 * created on first use. setResult() reports RESULT_OK and closes, and back reports
 * RESULT_CANCELED.
 */
package ir.telritec.badpa.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.init.InitSelect;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.view.BookmarkView;
import ir.telritec.badpa.view.ProgressView;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SelectActivity extends MapBaseActivity {

    public final static int REQUEST_CODE = 235;
    public boolean isClosed;
    private boolean isLoaded;
    public String detail;
    public String name;
    public LatLng latLng;
    public InitSelect initSelect;
    public GeoLocationModel model;
    public ProgressView progressView;
    private BookmarkView bookmarkView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address fields and isLoaded are filled before InitSelect is built, so the view can
        // read them when it sets up the map.
        if (getIntent().getAction()!=null) {
            AddressListModel.AddressModel addressModel =new Gson().fromJson(getIntent().getAction(), AddressListModel.AddressModel.class);
            detail = addressModel.getDetails();
            name = addressModel.getName();
            latLng =new LatLng(addressModel.getLat(), addressModel.getLng());
            this.model=addressModel.getGeo_obj();
            isLoaded=true;
        }
        initSelect =new InitSelect(this);
        setContentView(initSelect.getView());
        initSelect.setMap();
    }

    @Override
    public void finish() {
        // Both finish and onDestroy call load(false) and set isClosed, so whichever runs first
        // leaves the same state behind.
        initSelect.load(false);
        isClosed=true;
        super.finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        initSelect.load(false);
        isClosed=true;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode== AddressActivity.REQUEST_CODE && resultCode==RESULT_OK && data.getAction()!=null){
            AddressListModel.AddressModel addressModel =new Gson().fromJson(data.getAction(), AddressListModel.AddressModel.class);
            if (addressModel!=null)
                initSelect.onAddressResult(addressModel);
        }
    }

    @Override
    public void setResult() {
        setResult(RESULT_OK);
        SelectActivity.this.finish();
    }

    public void checkData() {
        if (isLoaded){
            initSelect.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,mapHelper.zoom_level));
            // Waits 500 ms after moving the camera before selecting the point.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onMapSelect();
                }
            }, 500);
        }
    }
    public void onMapSelect() {
        if (bookmarkView==null)
            bookmarkView=new BookmarkView();
        bookmarkView.onMapSelect(latLng,model,progressView,this,isLoaded,null);
    }

    /**
     * A static helper for AddressActivity's result handling: only RESULT_OK for this REQUEST_CODE
     * triggers update.
     */
    public static void onActivityResult(AddressActivity context, int requestCode, int resultCode, Intent data) {
       if (requestCode==REQUEST_CODE && resultCode== RESULT_OK)
            context.update();
    }


}
