/*
 * Runs the main screen. It builds its views through InitMain, then keeps them current by listening
 * on in-app broadcasts for order notices, balance changes, name changes and live location updates.
 * Most updates reload the screen through InitMain.setData. While the request screen is open,
 * requestIsOpened holds reloads back, and onActivityResult replays them. Socket positions are
 * cached in last_loc_update and copied onto shipment models by get. The receivers registered in
 * onCreate are removed again in onDestroy.
 */
package ir.telritec.badpa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.telritec.badpa.init.InitMain;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.service.SocketModel;
import ir.telritec.badpa.service.SocketService;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public InitMain initMain;
    /**
     * Set by both finish and onDestroy, and public so code holding this activity can read it.
     */
    public boolean isClosed;
    /**
     * Set on every updateScreen call, including calls that skip the reload, and never cleared
     * here. After the first update, every non-OK return from RequestActivity therefore reloads.
     */
    public boolean isReceived;
    /**
     * True from redirect until onActivityResult sees RequestActivity.REQUEST_CODE; while it is
     * true, updateScreen does not call setData.
     */
    public boolean requestIsOpened;
    /**
     * Maps the key given to add to a {lat, lng} pair. get looks entries up by tracking code.
     */
    public HashMap<String,double[]> last_loc_update=new HashMap<>();
    /**
     * Taken from the launching intent and replaced by every TAG_ORDER broadcast that carries a
     * non-null extra.
     */
    public String order_code;
    /**
     * Calls AppCompatActivity.finish directly, skipping this class's finish override, so isClosed
     * is only set later by onDestroy.
     */
    private BroadcastReceiver exit=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.super.finish();
        }
    };
    private BroadcastReceiver order=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
           if(intent.getStringExtra("TAG_ORDER")!=null) {
                order_code=intent.getStringExtra("TAG_ORDER");
                updateScreen();
            }
        }
    };
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The DATA_ extra must be a String array to trigger a reload; its contents are not
            // read.
            if(intent.getStringArrayExtra("DATA_")!=null) {
               updateScreen();
            }
        }
    };
    private BroadcastReceiver balance=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Double.valueOf throws on non-numeric text. The catch swallows that, so the drawer
            // keeps its old value. For example, "12500" shows 12500.0.
            try {
                String balance = intent.getStringExtra("DATA_");
                if(balance!=null) {
                    if(initMain!=null)
                        if(initMain.drawer!=null)
                            initMain.drawer.updatePrice(Double.valueOf(balance));
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };
    private BroadcastReceiver update_name=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String name = intent.getStringExtra("UPDATE_NAME");
                if(name!=null){
                    if(initMain!=null)
                        if(initMain.drawer!=null)
                            initMain.drawer.updateName(name);
                }

            }catch (Exception e){e.printStackTrace();}
        }
    };

    private BroadcastReceiver update_model=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String json = intent.getStringExtra("INTENT_LOCATION_NORMAL");
                if(json!=null){
                    SocketModel socketModel=new Gson().fromJson(json,SocketModel.class);
                    // Updates are dropped when the JSON parses to null, the mobile number is
                    // missing, or lat or lng is exactly 0.
                    if(socketModel!=null&&socketModel.getMobile_no()!=null&&
                            socketModel.getLat()!=0&&
                            socketModel.getLng()!=0)
                    if(initMain!=null)
                        if(initMain.adapter!=null)
                            initMain.adapter.updateModel(socketModel);
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order_code = getIntent().getStringExtra("TAG_ORDER");
        // setBroad runs after initMain is assigned, so the receivers can only fire once it exists.
        initMain=new InitMain(this);
        setContentView(initMain.getView());
        initMain.setPager();
        initMain.setData();
        setBroad();
    }

    /**
     * Shows initMain's snackbar, with argument false, only when the history model flags an
     * upgrade.
     */
    public void check(HistoryModel model){
        // An empty or JSON null history body gives no model; setList shows it as an empty list.
        if(model!=null&&model.isUpgrade()){
            initMain.showSnackbar(false);
        }

    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
     * arrive. Action names must match the senders; for example, ProfileActivity.updateDrawer sends
     * "UPDATE_NAME".
     */
    private void setBroad(){
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,new IntentFilter(MessagingService.ACTION_ORDER));
        LocalBroadcastManager.getInstance(this).registerReceiver(update_name,new IntentFilter("UPDATE_NAME"));
        LocalBroadcastManager.getInstance(this).registerReceiver(balance,new IntentFilter(MessagingService.ACTION_BALANCE));
        LocalBroadcastManager.getInstance(this).registerReceiver(exit,new IntentFilter("EXIT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(order,new IntentFilter("TAG_ORDER"));
        LocalBroadcastManager.getInstance(this).registerReceiver(update_model,new IntentFilter("INTENT_LOCATION_NORMAL"));
    }

    private void updateScreen() {
        // Set before the guard so that an update skipped while the request screen is open is still
        // remembered.
        isReceived = true;
        if (initMain != null && !requestIsOpened)
            try {
                initMain.setData();
                Toast.makeText(this,"در حال بروزرسانی",Toast.LENGTH_SHORT).show();
            } catch (Exception e){e.printStackTrace();}
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // The drawer sits on the right; back first closes it and only exits when it is already
        // closed.
        if (initMain.layout.isDrawerOpen(Gravity.RIGHT))
            initMain.layout.closeDrawer(Gravity.RIGHT);
        else{
            exitApp();
        }
    }

    boolean doubleBackToExitPressedOnce=false;
    /**
     * Exits on a second back press within 2000 ms. For example, a press at 0 s arms the flag, and
     * a press at 1.5 s exits. A press at 2.5 s finds the flag already cleared by the posted
     * Runnable, so it only arms it again.
     */
    private void exitApp() {
        if (doubleBackToExitPressedOnce){
            super.onBackPressed();
        } else{
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "برای خروج یکبار دیگر برگشت را بزنید", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    public void finish() {
        isClosed = true;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        isClosed = true;
        // Removes each of the six receivers added in setBroad; any exception is printed and
        // super.onDestroy still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(exit);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(order);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(balance);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(update_name);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(update_model);
        }catch (Exception e){e.printStackTrace();}
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // redirect starts RequestActivity with this request code.
        if (requestCode == RequestActivity.REQUEST_CODE) {
            // Cleared first so that the updateScreen calls below actually reload instead of being
            // held back.
            requestIsOpened = false;
            // An OK result always reloads; any other result reloads only if an update arrived at
            // some point.
            if (resultCode == RESULT_OK) {
                updateScreen();
            } else {
                if (isReceived)
                    updateScreen();
            }
            // May reopen RequestActivity at once through checkData.
            checkData(data);
        }
    }

    /**
     * When the result intent's action equals RESULT_REDIRECT, RequestActivity is reopened with no
     * shipment and with the reorder flag.
     */
    private void checkData(Intent data) {
        if (data != null&&data.getAction()!=null) {
            if (data.getAction().equals(RequestActivity.RESULT_REDIRECT))
                redirect(null,false);
        }
    }
    /**
     * The shipment travels as JSON in the intent action rather than in an extra. With noFlag
     * false, FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing RequestActivity forward instead of
     * stacking a new one.
     */
    public void redirect(ShipmentModel model,boolean noFlag) {
        requestIsOpened=true;
        Intent intent=new Intent();
        if(model!=null) {
                intent.setAction(new Gson().toJson(model));
        }
        if(!noFlag)
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this,RequestActivity.class);
        startActivityForResult(intent, RequestActivity.REQUEST_CODE);
    }


    @Override
    public void onRefresh() {
        initMain.setData();
    }

    /**
     * Changes the model's subscription fields before serialising it into the service intent's
     * action, so the caller's model keeps those values. The model must not be null.
     */
    public void connectService(ShipmentModel model){
            model.setSubscription_mode("order:subscribe");
            model.setSubscription_value(SocketService.checkModelNormal(model));
        Intent intent = new Intent(this, SocketService.class);
        intent.setAction(new Gson().toJson(model));
        startService(intent);
    }

    /**
     * A later call with the same mobile replaces the earlier position.
     */
    public void add(String mobile,double lat,double lng) {
        this.last_loc_update.put(mobile,new double[]{lat , lng});
    }

    public void get(ShipmentModel model){
        // The model's own tracking code wins: once it matches, ride_0 is never checked, even if
        // the stored pair is rejected. When it does not match, getRide_0 must not return null.
        if(model.getTracking_code()!=null&&last_loc_update.containsKey(model.getTracking_code())){
            double[] lastLocation=last_loc_update.get(model.getTracking_code());
            // The sum test skips an unset {0, 0} pair, and also any pair whose values cancel, such
            // as {1, -1}.
            if(lastLocation!=null&&lastLocation[0]+lastLocation[1]!=0){
                model.setDriver_lng(lastLocation[1]);
                model.setDriver_lat(lastLocation[0]);
            }
        }else if(model.getRide_0().getTracking_code()!=null&&last_loc_update.containsKey(model.getRide_0().getTracking_code())){
            double[] lastLocation=last_loc_update.get(model.getRide_0().getTracking_code());
            if(lastLocation!=null&&lastLocation[0]+lastLocation[1]!=0){
                model.setDriver_lng(lastLocation[1]);
                model.setDriver_lat(lastLocation[0]);
            }
        }
    }

    /**
     * With force true, the spinner is started through runOnUiThread, so it may be called off the
     * main thread. With force false, setRefreshing(false) runs directly on the calling thread.
     */
    public void refresh(boolean force){
       if(force)
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   initMain.refreshLayout.setRefreshing(true);
               }
           });

       else
           initMain.refreshLayout.setRefreshing(force);
    }
}
