/*
 * Builds a right-edge navigation drawer for a DrawerLayout entirely in code and routes taps on its
 * rows to other activities. drawer() assembles a header with the user's name and credit, then a
 * scrolling list of labelled rows separated by thin lines, ending with the app's version name.
 * Each clickable row carries its label string as its tag, and onClick switches on that tag, so the
 * label constants also serve as action keys. The name and price text views are kept as fields once
 * drawer() has built them, and updateName and updatePrice change the header text only after that.
 * Credit comes either from a local cache or from a server request, depending on the host activity.
 */
package ir.telritec.badpa.init;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.activity.MoneyActivity;
import ir.telritec.badpa.activity.ProfileActivity;
import ir.telritec.badpa.activity.ReferActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

/**
 * Acts as its own click listener, so one onClick serves both the profile header overlay and every
 * menu row.
 */
public class InitDrawer implements View.OnClickListener{
    private int width;
    /**
     * Only dimen[0] is read, as the basis for the drawer width.
     */
    private float[] dimen;
    private Activity context;
    private DrawerLayout layout;
    private int field_size;
    private int icon_size;
    private int profile_size;
    private int margin;
    private int small_margin;
    /**
     * Fixed ids let RelativeLayout rules in the header refer to sibling views; avatar() places
     * itself LEFT_OF the view with DETAIL_ID.
     */
    private static final int AVATAR_ID = 147483;
    private static final int DETAIL_ID = 562848;

    /**
     * These labels are shown as row text and also set as view tags, and both text() and onClick
     * switch on these exact strings, so editing a label also changes its routing key. PROFILE is
     * never shown; it is only the tag on the header overlay.
     */
    private static final String SETTING = "تنظیمات";
    private static final String NEW = "سفارش جدید";
    private static final String HISTORY = "سوابق سفارشات";
    private static final String BUY = "افزایش اعتبار";
    private static final String MONEY = "تراکنش ها";
    private static final String QUESTIONS = "سوالات متداول";
    private static final String ADDRESSES = "اضافه کردن آدرس";
    private static final String ADDRESSES_LIST = "مشاهده آدرس ها";
    private static final String BACKUP = "پشتیبانی";
    private static final String REFER = "اعتبار رایگان";
    private static final String PROFILE = "پروفایل کاربری";


    /**
     * The fixed dp sizes are converted to pixels once here. The DrawerLayout passed in is only
     * used to close the drawer from onClick; drawer() never adds itself to it.
     */
    public InitDrawer(Activity context, float[] dimen, DrawerLayout layout) {
        this.context = context;
        this.dimen = dimen;
        this.layout = layout;
        // For example, a dimen[0] of 1080 gives a drawer width of 810.
        this.width = (int) (dimen[0] * 3 / 4);
        this.field_size = ViewUtil.toPx(50,context);
        this.icon_size = ViewUtil.toPx(20,context);
        this.profile_size = ViewUtil.toPx(100,context);
        this.margin = ViewUtil.toPx(10,context);
        this.small_margin = ViewUtil.toPx(7,context);
    }

    /**
     * Returns the panel without attaching it to anything, and the caller adds it. RIGHT gravity
     * makes it the drawer for the right edge, which is why onClick closes it with Gravity.RIGHT.
     */
    public View drawer() {
        // This local FrameLayout shadows the DrawerLayout field, so inside this method 'layout'
        // means the panel.
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundResource(R.color.white);
        DrawerLayout.LayoutParams p = new DrawerLayout.LayoutParams(width,ViewGroup.LayoutParams.MATCH_PARENT);
        p.gravity = Gravity.RIGHT;
        layout.setLayoutParams(p);

        ScrollView view = new ScrollView(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);

        // Children appear in the order they are added. Dividers sit only between menu rows: there
        // is none after the header and none before the version footer.
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(profile());
        box.addView(text(NEW));
        box.addView(line());
        box.addView(text(HISTORY));
        box.addView(line());
        box.addView(text(BUY));
        box.addView(line());
        box.addView(text(MONEY));
        box.addView(line());
        box.addView(text(ADDRESSES_LIST));
        box.addView(line());
        box.addView(text(ADDRESSES));
        box.addView(line());
        box.addView(text(BACKUP));
        box.addView(line());
        box.addView(text(REFER));
        box.addView(version());
        view.addView(box);
        layout.addView(view);
        return layout;
    }


    /**
     * Shows the installed package's versionName. If the lookup throws, the row stays blank but
     * still takes up field_size height.
     */
    private View version() {
        Text text = new Text(context);
        text.setSingleLine();
        text.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,field_size));
        text.setTextColor(Color.GRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
        text.setGravity(Gravity.CENTER);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            text.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * A 1dp full-width divider that has no tag and no listener.
     */
    private View line() {
        View view = new View(context);
        view.setBackgroundResource(R.color.drawer_line);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewUtil.toPx(1,context));
        view.setLayoutParams(p);
        return view;
    }

    /**
     * Fixed-height header (profile_size, 100dp) with three stacked children. The full-size overlay
     * is added last, so it sits on top and receives every tap on the header for the PROFILE
     * action.
     */
    private View profile() {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundResource(AppmodeUtil.getToolbarDrawer());

        // setElevation exists only from API 21. The value 8 is in pixels, not dp.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            layout.setElevation(8);
        }

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,profile_size);
        layout.setLayoutParams(p);

        layout.addView(avatar());
        layout.addView(detail());
        layout.addView(clickable());
        return layout;
    }

    /**
     * Creates the name and credit text views and stores them in the name and price fields, which
     * updateName and updatePrice depend on. Both are filled right away: the name from the stored
     * user and the credit through fetchPrice.
     */
    private View detail() {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(DETAIL_ID);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        // The text is right-aligned, so this right margin sets its distance from the drawer's
        // edge. The left margin keeps long names, which are cut at the END, away from the left
        // edge.
        p.rightMargin = margin * 2;
        layout.setLayoutParams(p);

        name = new Text(context);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.leftMargin = margin;
        name.setLayoutParams(pp);
        name.setTextColor(Color.WHITE);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setGravity(Gravity.RIGHT);


        price = new Text(context);
        price.setSingleLine();
        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        ppp.leftMargin = margin;
        price.setLayoutParams(ppp);
        price.setTextColor(Color.WHITE);
        price.setGravity(Gravity.RIGHT);
        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);

        layout.addView(name);
        layout.addView(price);

        // This has to run after the name field is assigned above, or updateName's null check would
        // skip it.
        updateName(getUserName());
        fetchPrice(price);
        return layout;
    }

    /**
     * A 40dp view created GONE, so it takes no space. Its LEFT_OF rule has an effect only if the
     * view is made visible.
     */
    private View avatar() {
        View view = new View(context);
        view.setId(AVATAR_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewUtil.toPx(40,context),ViewUtil.toPx(40,context));
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.LEFT_OF,DETAIL_ID);
        p.rightMargin = margin * 2;
        view.setLayoutParams(p);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * A transparent overlay that fills the header and takes the PROFILE tag, so the click lands
     * here rather than on the text underneath.
     */
    private View clickable() {
        View view = new View(context);
        view.setTag(PROFILE);
        view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setBackground(view,context);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Falls back to a fixed placeholder name when the stored user has no name.
     */
    private String getUserName() {
        UserModel userModel = UserInstance.getUser(context);
        String name = userModel.getName();
        if (name == null)
            name = "نام شما";
        return name;
    }

    /**
     * Assigned in detail(). They are null until drawer() has run, which is why updateName and
     * updatePrice check them first.
     */
    private Text name;
    private Text price;

    /**
     * Builds one menu row of height field_size: a label stretched by weight 1 and a 20dp icon on
     * the right. The listener and the routing tag are on the row itself. A label with no case in
     * the switch below still gets an icon slot, but with no background.
     */
    private View text(String t) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,field_size));
        layout.setTag(t);

        Text tv = new Text(context);
        tv.setTag(t);
        tv.setSingleLine();
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        tv.setText(t);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT,1));
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        tv.setTextColor(Color.DKGRAY);
        ViewUtil.setBackground(layout,context);
        layout.setOnClickListener(this);

        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(icon_size,icon_size);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.setMargins(margin,0,margin,0);
        view.setLayoutParams(p);
        // The icon stays non-clickable so taps on it reach the row's listener.
        view.setClickable(false);

        switch (t){
            case NEW:
                view.setBackgroundResource(AppmodeUtil.getNewRequestResource());
                break;
            case HISTORY:
                view.setBackgroundResource(AppmodeUtil.getSefareshatResource());
                break;
            case BUY:
                view.setBackgroundResource(AppmodeUtil.getEtebarResource());
                break;
            case MONEY:
                view.setBackgroundResource(AppmodeUtil.getTarakoneshResource());
                break;
            case ADDRESSES:
                view.setBackgroundResource(AppmodeUtil.getAddressResource());
                break;
            // ADDRESSES and ADDRESSES_LIST use the same icon resource.
            case ADDRESSES_LIST:
                view.setBackgroundResource(AppmodeUtil.getAddressResource());
                break;
            case BACKUP:
                view.setBackgroundResource(AppmodeUtil.getSupportResource());
                break;
            case REFER:
                view.setBackgroundResource(AppmodeUtil.getReferralResource());
                break;
        }

        layout.addView(tv);
        layout.addView(view);
        return layout;
    }

    /**
     * Inside RequestActivity it only reads the cached value from Utils.getCash and never calls the
     * network. In any other host it shows the loading text and requests the credit from the
     * server, caching the result. A cached Integer.MAX_VALUE is written when the request fails,
     * and it is handled like a missing cache: the loading text stays.
     */
    private void fetchPrice(Text t) {
        if (context instanceof RequestActivity){
            try {
                String cached = Utils.getCash(context);
                if (cached == null){
                    t.setText("در حال بازیابی ...");
                }else {
                    // If the cached string is not numeric, Double.valueOf throws and the catch
                    // falls back to the loading text. For example, "2147483647" equals
                    // Integer.MAX_VALUE and keeps the loading text, while "15000" goes to
                    // updatePrice.
                    double price = Double.valueOf(cached);
                    // Integer.MAX_VALUE marks a cash value that could not be fetched
                    if (price == Integer.MAX_VALUE){
                        t.setText("در حال بازیابی ...");
                    }else {
                        updatePrice(price);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                t.setText("در حال بازیابی ...");
            }
        }else {
            // The loading text is set before the request, so it stays until onResponse replaces
            // it. onError and onInternet only write the failure marker and leave this text as it
            // is.
            t.setText("در حال بازیابی ...");
            new Rest(context).getCash(UserInstance.getUser(context), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    try {
                        // If Gson fails to parse, the catch logs the message and the raw response,
                        // then takes the same path as onError. A null model is ignored, and no
                        // failure is marked.
                        MoneyModel model =  new Gson().fromJson(response, MoneyModel.class);
                        if (model != null){
                            // Writes to the same cache that the RequestActivity branch reads, so
                            // that activity can show the credit without making a request.
                            Utils.setCash(model.getUser_credit(),context);
                            updatePrice(model.getUser_credit());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("Drawer_getCash",e.getMessage(),context);
                        LogUtils.log("Drawer_getCash",response,context);
                        onError(null);
                    }
                }

                @Override
                public void onError(String error) {
                    // Integer.MAX_VALUE is the failure marker that the RequestActivity branch
                    // checks for.
                    Utils.setCash(Integer.MAX_VALUE,context);
                }

                @Override
                public void onInternet() {
                    Utils.setCash(Integer.MAX_VALUE,context);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Untagged views return early, so only views tagged with one of the label strings lead
        // anywhere.
        if (v.getTag() == null)
            return;
        Intent intent = new Intent();
        // REORDER_TO_FRONT brings an existing instance of the target activity to the top of the
        // task instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        switch ((String) v.getTag()) {
            // Inside RequestActivity, reOpen runs only while isNewCreating is set; otherwise the
            // drawer just closes. From MainActivity the tap calls redirect, and from any other
            // host it does nothing.
            case NEW:
                if (context instanceof RequestActivity){
                    if (((RequestActivity) context).isNewCreating){
                        ((RequestActivity) context).reOpen();
                    }else {
                        layout.closeDrawer(Gravity.RIGHT);
                    }
                }else{
                    if (context instanceof MainActivity){
                        ((MainActivity) context).redirect(null,false);
                    }
                }
                break;
            // In MainActivity the drawer just closes. Other hosts start MainActivity, and
            // RequestActivity also finishes itself.
            case HISTORY:
                if (context instanceof MainActivity){
                    layout.closeDrawer(Gravity.RIGHT);
                }else {
                    intent.setClass(context,MainActivity.class);
                    context.startActivity(intent);
                    if (context instanceof RequestActivity){
                        context.finish();
                    }
                }
                break;
            case BACKUP:
                intent.setClass(context,BackUpActivity.class);
                context.startActivity(intent);
                break;
            case MONEY:
                intent.setClass(context,MoneyActivity.class);
                context.startActivity(intent);
                break;
            case BUY:
                intent.setClass(context,ChargeActivity.class);
                context.startActivity(intent);
                break;
            case ADDRESSES:
                intent.setClass(context,SelectActivity.class);
                context.startActivity(intent);
                break;
            case ADDRESSES_LIST:
                intent.setClass(context,AddressActivity.class);
                context.startActivity(intent);
                break;
            case PROFILE:
                intent.setClass(context,ProfileActivity.class);
                context.startActivity(intent);
                break;
            case REFER:
                intent.setClass(context,ReferActivity.class);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * Stores the credit through UserInstance on every call, even before the header exists. The
     * visible text wraps the ViewUtil.getCash formatting in a fixed prefix and a currency suffix.
     */
    public void updatePrice(double credit) {
        UserInstance.setCash(credit,context);
        if (price != null) {
            price.setText("اعتبار "+ViewUtil.getCash(credit)+" تومان");
        }
    }

    /**
     * Before drawer() has run, name is null and this does nothing. A null argument shows the same
     * placeholder that getUserName uses.
     */
    public void updateName(String name_text) {
        if (name != null){
            if (name_text != null){
                name.setText(name_text);
            }else {
                name.setText("نام شما");
            }
        }
    }
}
