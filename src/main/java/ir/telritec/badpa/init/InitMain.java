/*
 * Builds the main order-history screen of MainActivity in code and loads its data. getView
 * assembles a DrawerLayout holding a CoordinatorLayout. Inside it, a toolbar, a tab strip and a
 * swipe-to-refresh ViewPager sit above a bottom new-order bar, and InitDrawer's side drawer is
 * added beside them. setPager must follow getView, because it binds a PagerAdaptor to the pager
 * created there. setData then fetches the user's history through Rest, fills that adapter and
 * reports failures through ProgressView. Page changes recolor the tabs and add or remove an
 * empty-state view based on the shared DataInstance lists.
 */
package ir.telritec.badpa.init;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.adaptor.PagerAdaptor;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.HistoryModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MarketUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

/**
 * Receives page-change events from the tab strip and retry taps from ProgressView, which reruns
 * setData through onRetry.
 */
public class InitMain implements ViewPager.OnPageChangeListener,ProgressView.RetryInterface{
    private MainActivity context;
    /**
     * View ids given to generated views so RelativeLayout rules and findViewById can locate them;
     * they only need to be distinct within this hierarchy.
     */
    private static final int NEW_REQUEST = 2480002;
    private static final int LOGO_ID = 8427801;
    private static final int EMPTY_ID = 58547;
    public InitDrawer drawer;
    public DrawerLayout layout;
    private CoordinatorLayout frame;
    private RelativeLayout all;
    private ViewPager pager;
    /**
     * Passed unchanged to ProgressView, InitDrawer and PagerAdaptor.
     */
    private float[] dimen;
    /**
     * Pixel sizes computed once in the constructor: toolbar height, tab strip height from 45dp,
     * and bottom bar height from 50dp.
     */
    private int toolbar_size,tab_size,request_size;
    private PagerSlidingTabStrip tabStrip;
    public PagerAdaptor adapter;
    public SwipeRefreshLayout refreshLayout;
    public ProgressView progressView;
    /**
     * Index of the selected page, updated in onPageSelected; page 1 is checked against the send
     * list, every other page against the receive list.
     */
    private int current_position;
    /**
     * Set by createEmpty each time a new empty view is built, so setText can restyle the latest
     * one; null until the first empty view exists.
     */
    public Text text;
    private View view;
    /**
     * Guards setData so only one history request runs at a time; cleared after a response is
     * applied, on error, on no connection, or when starting the request throws.
     */
    private boolean isLoading;
    private static final String ERSAL_TEXT="مرسولات ارسالی شما در این بخش\nقابل پیگیری است";
    private static final String DARAFT_TEXT="مرسولات ارسالی شما در این بخش\nقابل پیگیری است";


    public InitMain(MainActivity activity){
        this.context=activity;
        dimen=Utils.getDimen(activity);
        toolbar_size= ViewUtil.toolbarSize(context);
        tab_size=ViewUtil.toPx(45,context);
        request_size=ViewUtil.toPx(50,context);
    }

    /**
     * Must run before setPager, setData or showSnackbar, since it creates the pager, tab strip,
     * progress view and frame they use. The content view is added before the drawer because
     * DrawerLayout expects the main content as its first child.
     */
    public View getView(){
        layout=new DrawerLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        layout.setBackgroundResource(R.color.base);
        layout.addView(view());
        drawer=new InitDrawer(context,dimen,layout);
        layout.addView(drawer.drawer());
        return layout;
    }

    private View view(){
        frame=new CoordinatorLayout(context);
        frame.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        all=new RelativeLayout(context);
        all.setLayoutParams(new CoordinatorLayout.LayoutParams(-1,-1));

        // ProgressView is attached to the same RelativeLayout and is given the combined toolbar
        // and tab heights.
        progressView=new ProgressView(context,all,dimen,tab_size+toolbar_size);

        LinearLayout box=new LinearLayout(context);
        box.setBackgroundResource(R.color.base);
        box.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams pp=new RelativeLayout.LayoutParams(-1,-1);
        // ABOVE the bottom bar keeps toolbar, tabs and pager from running under it; the rule
        // resolves only because newRequest gives that bar the NEW_REQUEST id.
        pp.addRule(RelativeLayout.ABOVE,NEW_REQUEST);
        box.setLayoutParams(pp);
        box.addView(toolbar());
        box.addView(tabs());
        box.addView(pager());
        all.addView(box);

        all.addView(newRequest());

        frame.addView(all);
        return frame;
    }

    /**
     * Builds the fixed-height bottom bar: a centered label-plus-icon row, with a full-size
     * clickable view added last so it lies over the row and takes taps across the whole bar.
     */
    private View newRequest(){
        RelativeLayout layout=new RelativeLayout(context);
        layout.setId(NEW_REQUEST);
        layout.setBackgroundResource(AppmodeUtil.getSecondary());
        RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(-1,request_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);
        if (Build.VERSION.SDK_INT>=21)layout.setElevation(40f);

        LinearLayout box=new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams pp=new RelativeLayout.LayoutParams(-2,-2);
        pp.addRule(RelativeLayout.CENTER_IN_PARENT);
        box.setLayoutParams(pp);
        box.addView(text());
        box.addView(button());
        layout.addView(box);

        layout.addView(clickable());
        return layout;
    }

    private View button(){
        // Icon side is 5/12 of the bar height; with a 50dp bar at density 2, request_size is 100
        // px and the icon is round(500/12) = 42 px.
        int size=Math.round((5*request_size)/12f);
        int margin= ViewUtil.toPx(12,context);

        View view=new View(context);
        if (Build.VERSION.SDK_INT>=21)view.setElevation(10f);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(size,size);
        p.gravity= Gravity.CENTER_VERTICAL;
        p.leftMargin=margin;
        view.setLayoutParams(p);
        view.setBackgroundResource(R.mipmap.add_white);
        return view;
    }

    private View text(){
        Text text=new Text(context);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,-2);
        p.gravity= Gravity.CENTER_VERTICAL;
        text.setLayoutParams(p);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        text.setTextColor(Color.WHITE);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setText("سفارش جدید");
        return text;
    }

    private View clickable(){
        View view =new View(context);
        if (Build.VERSION.SDK_INT>=21)view.setElevation(4f);
        view.setLayoutParams(new RelativeLayout.LayoutParams(-1,-1));
        ViewUtil.setBackground(view, context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap on the bar is handed to MainActivity.redirect with a null first argument
                // and false.
                context.redirect(null,false);
            }
        });
        return view;
    }

    private View pager(){
        refreshLayout=new SwipeRefreshLayout(context);
        if (Build.VERSION.SDK_INT>=21)refreshLayout.setElevation(5f);
        // Height -2 with weight 1 lets the refresh layout take all vertical space left in the box
        // after the toolbar and tabs.
        refreshLayout.setLayoutParams(new LinearLayout.LayoutParams(-1,-2,1f));
        refreshLayout.setColorSchemeResources(AppmodeUtil.getSecondary());
        refreshLayout.setProgressBackgroundColorSchemeResource(AppmodeUtil.getToolbarDrawer());
        // The spinner's start position is tab_size pixels above the top and its end position
        // toolbar_size pixels below it.
        refreshLayout.setProgressViewOffset(false,-tab_size,toolbar_size);
        // MainActivity is the refresh listener, so a pull-down is handled there, not in this
        // class.
        refreshLayout.setOnRefreshListener(context);

        pager=new ViewPager(context);
        pager.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        refreshLayout.addView(pager);
        return refreshLayout;
    }

    private View tabs(){
        tabStrip=new PagerSlidingTabStrip(context);
        if (Build.VERSION.SDK_INT>=21)tabStrip.setElevation(4f);
        tabStrip.setBackgroundResource(R.color.white);
        tabStrip.setLayoutParams(new LinearLayout.LayoutParams(-1,tab_size));
        tabStrip.setDividerColorResource(R.color.transparent);
        // Expanding spreads tabs evenly across the width; divider and underline are transparent so
        // only the 2dp indicator marks the selection.
        tabStrip.setShouldExpand(true);
        tabStrip.setUnderlineColorResource(R.color.transparent);
        tabStrip.setIndicatorHeight(ViewUtil.toPx(2 ,context));
        tabStrip.setIndicatorColor(context.getResources().getColor(AppmodeUtil.getColor1()));
        // Starts hidden; nothing in this class changes its visibility.
        tabStrip.setVisibility(View.GONE);
        return tabStrip;
    }

    private View toolbar(){
        Toolbar toolbar=new Toolbar(context);
        if (Build.VERSION.SDK_INT>=21)toolbar.setElevation(8f);
        // Zero insets let the custom navigation button sit flush against the toolbar edge.
        toolbar.setContentInsetsAbsolute(0,0);
        toolbar.setContentInsetsRelative(0,0);
        toolbar.setBackgroundResource(AppmodeUtil.getColor1());
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(-1, toolbar_size));
        toolbar.addView(navigation());
        toolbar.addView(title());
        return toolbar;
    }

    private View title(){
        Text text=new Text(context);
        Toolbar.LayoutParams p=new Toolbar.LayoutParams(-2,-2);
        p.gravity= Gravity.CENTER;
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        text.setTextColor(Color.WHITE);
        text.setText("سوابق سفارشات");
        text.setSingleLine();
        return text;
    }

    private View navigation(){
        AppButton button=new AppButton(context,true);
        Toolbar.LayoutParams p=new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        // Right gravity matches the drawer that the click handler opens from the right.
        p.gravity=Gravity.RIGHT;
        button.setLayoutParams(p);
        button.setResource(R.mipmap.ic_navigation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        layout.openDrawer(Gravity.RIGHT);
            }
        });
        return button;
    }

    /**
     * Requires getView first, because pager and tabStrip are created there. setItems runs after
     * setViewPager because the tab strip builds its tab views only once it has a pager.
     */
    public void setPager(){
        adapter=new PagerAdaptor(context,dimen);
        pager.setAdapter(adapter);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(this);
        setItems();

    }

    /**
     * Does nothing while a request is in flight. After hideProgress the response is applied with a
     * 400 ms delay, and isLoading stays true until then, so calls in that window are ignored. Each
     * callback first checks context.isClosed so no views of a closed activity are touched.
     */
    public void setData(){
        try{
        if (!isLoading) {
            isLoading=true;
            context.isReceived=false;
            // Registering this instance makes ProgressView's retry call onRetry and so setData
            // again.
            progressView.setInterface(this);
            context.refresh(true);
            new Rest(context).getHistory(UserInstance.getUser(context), new RestInterface() {
                @Override
                public void onResponse(final String response) {
                    if (!context.isClosed) {
                        progressView.hideProgress();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                context.refresh(false);
                                // The old list is cleared before the parsed HistoryModel is handed
                                // over, so entries from earlier loads are not kept.
                                adapter.removeList();
                                adapter.setList(new Gson().fromJson(response, HistoryModel.class));
                                isLoading=false;
                                // Rate and market checks run only after a successful load has been
                                // applied.
                                RateInstance.check(context);
                                MarketUtil.check(context);
                            }
                        }, 400);
                    }
                }

                @Override
                public void onError(String error) {
                    if (!context.isClosed) {
                        progressView.showProgress(ProgressView.TYPE_ERROR);
                        // ErrorUtil maps the error string onto the progress view's error display.
                        ErrorUtil.classify(error, progressView);
                        isLoading=false;
                    }
                }

                @Override
                public void onInternet() {
                    if (!context.isClosed) {
                        progressView.showProgress(ProgressView.TYPE_INTERNET);
                        isLoading=false;
                    }
                }
            });
        }
        }catch (Exception e){
            e.printStackTrace();
            // Cleared here; otherwise the retry posted below would find isLoading still true and
            // return without doing anything.
            isLoading=false;
            // retry the request after a short delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setData();
                }
            },1000);
        }
    }

    /**
     * Relies on PagerSlidingTabStrip keeping its tabs in a LinearLayout as its first child, each
     * tab being a TextView; any other tab view type would fail the cast.
     */
    private void setItems(){
        LinearLayout layout = (LinearLayout) tabStrip.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView tv=(TextView)layout.getChildAt(i);
            ViewUtil.set(tv,context);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The empty state is refreshed for the new page before the selected tab's text turns black
        // and every other tab's dark gray.
        current_position=position;
        setText();
        LinearLayout layout = (LinearLayout) tabStrip.getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            TextView tv=(TextView)layout.getChildAt(i);
            if (i==position){
                tv.setTextColor(Color.BLACK);
            }else {
                tv.setTextColor(Color.DKGRAY);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onRetry() {
        setData();
    }

    /**
     * Adds at most one empty view because the EMPTY_ID lookup runs first; hiding removes it only
     * when present, so repeating a call with the same flag changes nothing.
     */
    public void showEmpty(boolean isShow,int position){
        if (isShow) {
            if (all.findViewById(EMPTY_ID) == null) {
                all.addView(createEmpty());
            }
        }else {
            if (all.findViewById(EMPTY_ID) != null)all.removeView(all.findViewById(EMPTY_ID));
        }
    }

    private View createEmpty(){
        int margin=ViewUtil.toPx(10,context);
        int size_width=ViewUtil.toPx(100,context);
        // Height follows width at an 893:689 ratio; with 100dp at density 2, a 200 px width gives
        // (int)(200*893/689f) = 259 px.
        int size_height=(int)((size_width*893)/(float)689);

        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(-1,-2);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        p.setMargins(margin,0,margin,0);
        layout.setLayoutParams(p);
        // This id is how showEmpty finds and removes the view later.
        layout.setId(EMPTY_ID);

        // Overwrites the text and view fields so setText restyles this newest empty view.
        text=new Text(context);
        LinearLayout.LayoutParams pp=new LinearLayout.LayoutParams(-1,-2);
        text.setLayoutParams(pp);
        text.setTextColor(Color.DKGRAY);
        text.setSingleLine(false);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
        text.setGravity(Gravity.CENTER);

        view=new View(context);
        LinearLayout.LayoutParams ppp=new LinearLayout.LayoutParams(size_width,size_height);
        ppp.gravity=Gravity.CENTER_HORIZONTAL;
        ppp.bottomMargin=margin;
        view.setLayoutParams(ppp);
        if (current_position==1){
            view.setBackgroundResource(R.mipmap.send);
            text.setText(ERSAL_TEXT);
        }else {
            view.setBackgroundResource(R.mipmap.send);
            text.setText(ERSAL_TEXT);
        }
        layout.addView(view);
        layout.addView(text);
        return layout;
    }

    /**
     * Decides empty state from DataInstance's shared lists rather than the adapter: page 1 uses
     * the send list, any other page the receive list. The restyle step is skipped until
     * createEmpty has run at least once.
     */
    private void setText(){
        if (current_position==1){
            if (DataInstance.getInstance().getSend_list().size()==0){
                showEmpty(true,current_position);
            }else {
                showEmpty(false,current_position);
            }
            if (text!=null && view!=null) {
                view.setBackgroundResource(R.mipmap.send);
                text.setText(ERSAL_TEXT);
            }
        }else {
            if (DataInstance.getInstance().getReceive_list().size()==0){
                showEmpty(true,current_position);
            }else {
                showEmpty(false,current_position);
            }
            if (text!=null && view!=null) {
                view.setBackgroundResource(R.mipmap.send);
                text.setText(ERSAL_TEXT);
            }
        }
    }

    /**
     * When isFcm is true, the message asks for a Play Store update, its wording chosen by the app
     * mode, and the action tries to repair Play services. Otherwise a new-version message is shown
     * and the action opens the store page. The snackbar is indefinite, so it stays until dismissed
     * or replaced.
     */
    public void showSnackbar(final boolean isFcm){
        Snackbar snackbar;
        if (isFcm)
            if (AppmodeUtil.getAppmode().equals("gobaba"))
                snackbar=Snackbar.make(frame,"جهت برقراری ارتباط بهتر و بهبود اتصال با نمونه، نرم افزار گوگل پلی استور را بروزرسانی کنید.",Snackbar.LENGTH_INDEFINITE);
            else
                snackbar=Snackbar.make(frame,"جهت برقراری ارتباط بهتر و بهبود اتصال با سرور، نرم افزار گوگل پلی استور را بروزرسانی کنید.",Snackbar.LENGTH_INDEFINITE);
        else
            snackbar=Snackbar.make(frame,"نسخه جدید نرم افزار موجود است، با بروزرسانی از آخرین امکانات و تغییرات مطلع شوید.",Snackbar.LENGTH_INDEFINITE);

        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.setAction("بروزرسانی", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFcm) {
                    try {
                        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                        // A user-resolvable status shows the library's error dialog with request
                        // code 2404. makeGooglePlayServicesAvailable is then called whatever the
                        // status, and any exception from either is only logged.
                        int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
                        if (status != ConnectionResult.SUCCESS) {
                            if (googleApiAvailability.isUserResolvableError(status)) {
                                googleApiAvailability.getErrorDialog(context, status, 2404).show();
                            }
                        }
                        googleApiAvailability.makeGooglePlayServicesAvailable(context);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    showUpdate();
                }
            }
        });
        snackbar.show();
    }

    /**
     * Opens the app's store page through an ACTION_VIEW intent; if no activity can handle it, the
     * thrown exception is caught and logged.
     */
    private void showUpdate(){
        try{
            String url="https://cafebazaar.ir/app/com.example.delivery";
            Intent intent=new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
