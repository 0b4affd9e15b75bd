/*
 * Runs a multi-step shipment request on a map. onCreate builds an InitRequest that shows numbered
 * screens, and showNext, showPrevious and backWard move between them by position. Panels attach
 * callbacks through the public interface fields, and local broadcasts carry balance, name,
 * ride-status, live-location and proximity updates to those callbacks. Subscriptions are started
 * and stopped by sending SocketService the model serialized to JSON as the intent action. The
 * price maps hold per-key costs and discounts, which the getters either sum or read at the largest
 * key.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.init.InitRequest;
import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.CostModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.ServiceModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.service.SocketModel;
import ir.telritec.badpa.service.SocketService;
import ir.telritec.badpa.util.HandleSituation;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.view.BookmarkView;
import ir.telritec.badpa.view.ProgressView;

import java.util.HashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RequestActivity extends MapBaseActivity {

    public final static int REQUEST_CODE = 257;
    public final static String RESULT_REDIRECT = "RESULT_REDIRECT";
    public ShipmentModel model;
    public InitPanel.SelectTypeInterface selectTypeInterface;
    public boolean isNotInitiate;
    /**
     * Set on the first pass through finish so that the result is set and super.finish runs only
     * once; onDestroy sets it too.
     */
    public boolean isClosed;
    public InitPanel.FindInterface findingInterface;
    /**
     * Chooses RESULT_OK over RESULT_CANCELED when finish builds the result.
     */
    public boolean isChanged;
    /**
     * Set only by reOpen; it makes finish attach an Intent whose action is RESULT_REDIRECT.
     */
    private boolean isOpenFresh;
    public InitPanel.SelectPanelInterface selectPanelInterface;
    public boolean isNewCreating;
    public boolean restarted;
    public InitPanel.SpecificationPanelInterface specificationPanelInterface;
    /**
     * Summed by getCost; getLastCost reads the entry with the largest key. The other three maps
     * follow the same pattern through their own getters.
     */
    public Map<Long, Double> current_price=new HashMap<>();
    public Map<Long, Double> current_discount=new HashMap<>();
    public Map<Long, Double> current_price_two_ways =new HashMap<>();
    public Map<Long, Double> current_discount_two_ways =new HashMap<>();
    public InitPanel.ShipmentUpdateInterface shipmentUpdateInterface;
    public String order_id;
    public boolean price_is_added;
    public HandleSituation handler;
    public BookmarkView bookmarkView;
    public ServiceModel services;
    public boolean locationIsSelected_source;
    public boolean locationIsSelected_destination1;
    public boolean locationIsSelected_destination2;
    public boolean locationIsSelected_destination3;
    public boolean locationIsSelected_destination4;
    public LatLng source;
    public LatLng destination1;
    public LatLng destination2;
    public LatLng destination3;
    public LatLng destination4;
    public Map<Long, CostModel> current_price_list=new HashMap<>();
    public ProgressView progressView;
    public InitRequest initRequest;
    /**
     * Filled by restart from MultipleUtil.getCounter; restart then marks indices 0 through this
     * value, inclusive.
     */
    public int destination_counter=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored user the activity closes at once, so initRequest stays null and no
        // receivers are registered.
        if (UserInstance.getUser(this)==null){
            finish();
        }else {
            initRequest=new InitRequest(this,getIntent().getAction());
            setContentView(initRequest.getView());
            // The flow opens at screen position 4.
            initRequest.setView(4);
            initRequest.setMap();
            setBroad();
        }
    }
    private void setBroad() {
        // Only the balance, exit and update_name receivers are registered here; the ride-status
        // receiver is not registered in this method.
        LocalBroadcastManager.getInstance(this).registerReceiver(balance, new IntentFilter(MessagingService.ACTION_BALANCE));
        LocalBroadcastManager.getInstance(this).registerReceiver(exit,  new IntentFilter("EXIT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(update_name,  new IntentFilter("UPDATE_NAME"));
    }

    public void showNext() {
        initRequest.setView(initRequest.position +1);
    }

    public void showPrevious() {
        // A step back that would land on position 5 is ignored, so showPrevious never returns to
        // screen 5.
        if (initRequest.position-1==5){
        }else {
            initRequest.setView(initRequest.position-1);
        }
    }

    private BroadcastReceiver exit =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls super.finish() directly, which skips this class's finish override, so no
            // result is set and isClosed stays unchanged.
            RequestActivity.super.finish();
        }
    };
    private BroadcastReceiver balance=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The balance arrives as a string under DATA_ and is parsed with Double.valueOf. A
                // non-numeric value throws NumberFormatException, which is caught and printed.
                String data = intent.getStringExtra("DATA_");
                if (data!=null && initRequest!=null && initRequest.drawer!=null)
                    initRequest.drawer.updatePrice(Double.valueOf(data));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    private BroadcastReceiver update_name=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("UPDATE_NAME");
                if (data!=null && initRequest!=null && initRequest.drawer!=null)
                    initRequest.drawer.updateName(data);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    public void setResult() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open right-side drawer. Otherwise it steps back only when the left
        // button has no first child or that child is clickable, so a non-clickable back button
        // also blocks the hardware back key.
        if (initRequest.drawerLayout!=null && initRequest.drawerLayout.isDrawerOpen(Gravity.RIGHT))
            initRequest.drawerLayout.closeDrawer(Gravity.RIGHT);
        else if (initRequest.leftButton==null || initRequest.leftButton.getChildCount()<=0 || initRequest.leftButton.getChildAt(0)==null || initRequest.leftButton.getChildAt(0).isClickable())
            backWard();
    }

    private void backWard() {
        // Positions 5 and below finish the activity, 6 and 7 hand control to the select panel's
        // onBackward, and 9 and 10 finish. Any other position steps back one screen; for example,
        // 8 goes to 7.
        if (initRequest.position<=5)
            finish();
        else {
            if (initRequest.position == 7 || initRequest.position == 6) {
                if (selectPanelInterface != null)
                    selectPanelInterface.onBackward();
            } else if (initRequest.position == 9) {
                finish();
            } else if (initRequest.position == 10) {
                finish();
            } else
                showPrevious();
        }
    }

    /**
     * data[0] is a tracking code. It matches when it equals the main ride's code or, in multiple
     * mode, the code of any sub-ride.
     */
    private boolean isFromThisOrder(String[] data) {
        if (model.getRide_0().getTracking_code()!=null && data[0].equals(model.getRide_0().getTracking_code()))
            return true;
        else if (MultipleUtil.isMultiple(this)) {
            for (DetailModel ride : model.getRide_0().getRides())
                if (ride.getTracking_code() != null && ride.getTracking_code().equals(data[0]))
                    return true;
        }
        return false;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddressActivity returns the chosen address as JSON in the result intent's action. It is
        // parsed with Gson and passed to the select panel only if that panel is attached.
        if (requestCode==AddressActivity.REQUEST_CODE && resultCode==RESULT_OK && data.getAction()!=null && selectPanelInterface!=null){
            AddressListModel.AddressModel addressModel =new Gson().fromJson(data.getAction(), AddressListModel.AddressModel.class);
                if (addressModel!=null)
                    selectPanelInterface.onAddressResult(addressModel);
        }
    }


    /**
     * Expects at least five strings: tracking code, status, driver name, driver cellphone and
     * photo link. Entries 5 and 6 are an optional location pair, and entry 7 is an optional plate.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] data = intent.getStringArrayExtra("DATA_");
            if (data!=null && data.length>=5 && isFromThisOrder(data)){
            // At position 9 the statuses assigned, pickedup and arrived_sender mean a driver was
            // found. The driver details are copied into the ride and the flow moves to screen 10.
            // The status notfound instead reports failure to the finding panel.
            if (initRequest.position==9){
                    if (data[1].equals("assigned") || data[1].equals("pickedup") || data[1].equals("arrived_sender")){
                        // Unregistering first means later status broadcasts cannot repeat this
                        // transition.
                        unregister();
                        model.getRide_0().setStatus(data[1]);
                        model.getRide_0().setDriver_name(data[2]);
                        model.getRide_0().setDriver_cellphone(data[3]);
                        model.getRide_0().setDriver_photo_link(data[4]);
                        if (data.length>=8)
                            model.getRide_0().setPlate(data[7]);
                        initRequest.setDriverPhoto();
                        if (findingInterface!=null)
                            findingInterface.onNext();
                        initRequest.setView(10);
                    }else if (data[1].equals("notfound")){
                        unregister();
                        if (findingInterface!=null)
                            findingInterface.onNotFound();
                    }
                }else if (initRequest.position==10 && model.getRide_0()!=null){
                    if (data[1] ==null)
                        return;
                    DetailModel ride = MultipleUtil.getRunningRide(RequestActivity.this);
                    if (ride == null)
                        return;
                    if (data[1].equals("delivered"))
                        order_id=ride.getTracking_code();
                    ride.setStatus(data[1]);
                    if (shipmentUpdateInterface != null)
                        shipmentUpdateInterface.onUpdate();
                }
            // Any matching message that carries entries 5 and 6 forwards them as a location pair,
            // whatever the current position.
            if (data.length>=7  && data[6]!=null && data[5]!=null && shipmentUpdateInterface!=null)
                shipmentUpdateInterface.onLocation(new String[]{data[5],data[6]});
            }
        }
    };

    private void unregister() {
        try{
            // Failures are swallowed, for example when the receiver is not currently registered.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        if (!isClosed) {
            isClosed=true;
            // There are four outcomes. isChanged picks RESULT_OK, otherwise RESULT_CANCELED, and
            // isOpenFresh adds the RESULT_REDIRECT intent in either case.
            if (isChanged)
                if (isOpenFresh)
                    setResult(RESULT_OK, new Intent(RESULT_REDIRECT));
                else
                    setResult(RESULT_OK);
            else {
                if (isOpenFresh)
                    setResult(RESULT_CANCELED, new Intent(RESULT_REDIRECT));
                else
                    setResult(RESULT_CANCELED);
            }
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {

        // Tells SocketService to stop both subscriptions before the receivers go away. Without a
        // user onCreate finished early and set no model, so there is nothing to stop.
        if (model != null)
            check();
        // Once this is set, a later finish call neither sets a result nor calls super.finish
        // again.
        isClosed = true;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exit);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(update_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sends SocketService a stop request for both the realtime-location and the proximity
     * subscriptions.
     */
    private void check() {
        unSubscribeLocation();
        unSubscribeProximity();
    }

    public void reOpen(){
        // Closes the activity with the RESULT_REDIRECT intent attached, keeping the usual OK or
        // CANCELED code.
        isOpenFresh=true;
        finish();
    }

    /**
     * Clears the ride statuses, then marks each location index from 0 through the counter as
     * selected. For example, a counter of 2 marks 0, 1 and 2. It then jumps to screen 8.
     */
    public void restart() {
        restarted=true;
        MultipleUtil.emptyStatus(this);
        destination_counter=MultipleUtil.getCounter(this);
        for (int i=0;i<=destination_counter;i++)
            handler.setLocationIsSelected(i);

        RequestActivity.this.initRequest.setView(8);
    }
    public void subscribeLocation() {
        // The receiver is registered before the service is started, so a reply broadcast right
        // away is still received.
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribeLocation, new IntentFilter("INTENT_LOCATION_TRACKING"));
        model.setSubscription_mode("order:subscribe-realtime");
        model.setSubscription_value(SocketService.checkModelLocation(model));
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }
    private BroadcastReceiver subscribeLocation =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("INTENT_LOCATION_TRACKING");
            if (json!=null) {
                // This local LocationModel hides the ShipmentModel field of the same name inside
                // this method.
                LocationModel model = new Gson().fromJson(json, LocationModel.class);
                if (shipmentUpdateInterface != null)
                    shipmentUpdateInterface.onUpdateMap(model);
            }

        }
    };
    public void subscribeProximity(LatLng base) {
        // Unregistering first keeps a single registration when this is called again with a new
        // base; LocalBroadcastManager would otherwise deliver each broadcast once per
        // registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeProximity);
        LocalBroadcastManager.getInstance(this).registerReceiver(subscribeProximity, new IntentFilter("INTENT_LOCATION_PROXIMITY"));
        // The base point becomes the model's coordinates for the proximity query.
        model.setLng(base.longitude);
        model.setLat(base.latitude);
        model.setSubscription_mode("proximity:subscribe");
        model.setSubscription_value(SocketService.checkModelProximity(model));
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }
    private BroadcastReceiver subscribeProximity =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("INTENT_LOCATION_PROXIMITY");
            if (json!=null) {
                SocketModel socketModel = new Gson().fromJson(json, SocketModel.class);
                // A payload with locations moves the rider markers and is passed to the panel.
                // Missing JSON or missing locations passes null instead.
                if (socketModel!=null && socketModel.getLocations()!=null) {
                    mapHelper.updateRiderLocation(socketModel);
                    if (selectPanelInterface != null)
                        selectPanelInterface.update(socketModel);
                }else{
                    if (selectPanelInterface != null)
                        selectPanelInterface.update(null);
                }
            }else{
                if (selectPanelInterface != null)
                    selectPanelInterface.update(null);
            }
        }
    };

    private void unSubscribeLocation() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeLocation);
        // Sends the same mode string as the subscription, with the value false, to stop it.
        model.setSubscription_mode("order:subscribe-realtime");
        model.setSubscription_value(false);
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }
    public void unSubscribeProximity() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(subscribeProximity);
        model.setSubscription_mode("proximity:subscribe");
        model.setSubscription_value(false);
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    /**
     * Adds every value in the map and returns 0 when the map is empty. For example, {1: 10.0, 2:
     * 5.5} gives 15.5.
     */
    public double getCost() {
        double cash=0;
        for (long key:current_price.keySet())
            cash+= current_price.get(key);
        return cash;
    }

    public double getDiscount() {
        double cash=0;
        for (long key:current_discount.keySet())
            cash+= current_discount.get(key);
        return cash;
    }
    public double getCostTwoWays() {
        double cash=0;
        for (long key: current_price_two_ways.keySet())
            cash+= current_price_two_ways.get(key);
        return cash;
    }

    public double getDiscountTwoWays() {
        double cash=0;
        for (long key: current_discount_two_ways.keySet())
            cash+= current_discount_two_ways.get(key);
        return cash;
    }

    /**
     * Starts the search at key 0, so only positive keys can replace it. For example, keys {1, 3,
     * 2} return the value at 3. With no positive keys, the lookup at 0 returns null when that key
     * is absent, and unboxing it throws NullPointerException.
     */
    public double getLastCost() {
        long last_key=0;
        for (long key:current_price.keySet())
            if (key>last_key)
                last_key=key;
        return current_price.get(last_key);
    }

    public double getLastDiscount() {
        long last_key=0;
        for (long key:current_discount.keySet())
            if (key>last_key)
                last_key=key;
        return current_discount.get(last_key);
    }
    public double getLastCostTwoWays() {
        long last_key=0;
        for (long key: current_price_two_ways.keySet())
            if (key>last_key)
                last_key=key;
        return current_price_two_ways.get(last_key);
    }

    public double getLastDiscountTwoWays() {
        long last_key=0;
        for (long key: current_discount_two_ways.keySet())
            if (key>last_key)
                last_key=key;
        return current_discount_two_ways.get(last_key);
    }
    /**
     * A direct lookup; a key that is absent yields null, and unboxing it throws
     * NullPointerException.
     */
    public double getCostTwoWays(long position) {
        return current_price_two_ways.get(position);
    }

    public double getDiscountTwoWays(long position) {
        return current_discount_two_ways.get(position);
    }

    public void redirectToCharge(double delta) {
        // The ride's tracking code travels as the intent action and delta as the DEFAULT extra.
        // REORDER_TO_FRONT brings an existing ChargeActivity forward rather than stacking a new
        // one.
        Intent intent = new Intent(model.getRide_0().getTracking_code());
        intent.putExtra(ChargeActivity.DEFAULT, delta);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this, ChargeActivity.class);
        startActivity(intent);
    }

    public interface CameraCallBack {
        void onCameraMove();
        void onCameraIdle();
    }
}
