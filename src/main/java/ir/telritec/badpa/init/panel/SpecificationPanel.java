/*
 * Builds the specification step of a request screen entirely in code: an address card and info bar
 * at the top, then, once prices arrive, a bottom submit bar, a service pager and an options box
 * with price, voucher, credit and toggle rows. sendRequest fetches a CostModel from the REST layer
 * and fills the per-service costs and discounts arrays. The toggle buttons write choices into the
 * activity's ride_0 model and call manageCost, which reprices through setSpannable using the
 * activity's cost getters. getView must run before sendRequest, because that method adds views
 * into `all` and shows `infoBar`. The ProgressView that sendRequest and confirmRequest drive is
 * only created after the top card's first layout.
 */
package ir.telritec.badpa.init.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.adaptor.VehicleTypeAdaptor;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.instance.PriceInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.PriceModel;
import ir.telritec.badpa.model.RequestModel;
import ir.telritec.badpa.model.ServiceModel;
import ir.telritec.badpa.model.UltimatePriceModel;
import ir.telritec.badpa.model.VehicleModel;
import ir.telritec.badpa.model.shipment.CostModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.rest.ETADistance;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.Picker;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static android.widget.RelativeLayout.ABOVE;
import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.CENTER_IN_PARENT;
import static android.widget.RelativeLayout.CENTER_VERTICAL;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;

/**
 * Panel for the specification step; it also serves as the click listener of the code-entry dialog
 * through onClick. All state lives in fields shared between view builders, click handlers and the
 * asynchronous REST and ETA callbacks, all of which run on the main thread.
 */
public class SpecificationPanel implements InitPanel.SpecificationPanelInterface, View.OnClickListener {

    /**
     * Price list from the most recent cost response; passed to options() only when the options box
     * is first built.
     */
    private CostModel.PricesList default_cost;
    private CostModel.PricesList discount_cost;
    /**
     * Both are created once, on the first cost response that finds no options box; swipeLeft and
     * swipeRight rely on pager being non-null.
     */
    private PagerAdapter adapter;
    private ViewPager pager;
    /**
     * View ids. Each address title gets TOOLBAR_TEXT + counter, so consecutive rows get
     * consecutive ids.
     */
    public static final int LOGO_ID = 8487782, TOOLBAR_TEXT = 4444477;
    /**
     * View ids looked up with findViewById across the panel and the activity; they must stay
     * distinct within the same tree. RETURN_MODE, CASH_MODE, INSURANCE_MODE and PAYMENT_MODE are
     * both the ids of the toggle rows and the keys switched on in createButton, setMode and
     * title(int). BUTTON_1 and BUTTON_2 repeat in every row, so they are only ever looked up
     * inside one row.
     */
    private static final int
            TYPE_EDIT = 12474,
            VEHICLETYPE_ID = 410401,
            BIKE_ID = 410402,
            VAN_ID = 410403,
            TRUCK_ID = 410404,
            DELAY_ID = 11225845,
            SAVE_ID = 555541,
            LEFT_ID = 12457888,
            RIGHT_ID = 12457887,
            COST_TEXT_ID = 5585888,
            VOL_TEXT_ID = 447470,
            PERCENTAGE_ID = 7178700,
            FINALIZE = 811118,
            OPTION_BOX = 555503,
            RETURN_MODE = 998,
            CASH_MODE = 968,
            INSURANCE_MODE = 988,
            PAYMENT_MODE = 978,
            BUTTON_1 = 54878450,
            BUTTON_2 = 54878451,
            EDIT_ID = 410400,
            TYPE_EXIT = 55527,
            TYPE_CONFIRM = 24428,
            SHOW_DIALOG = 55558889;
    private RequestActivity context;
    /**
     * dimen[0] is used as the available width: the options box splits it into halves and the
     * vehicle row into thirds.
     */
    private float[] dimen;
    /**
     * Pixel sizes converted from dp in the constructor. delay_time holds the picker indices {hour,
     * minute index}; the -1 entries are replaced with defaults the first time the delay picker
     * opens.
     */
    private int
            size,
            button_size,
            toolbar_size,
            option_size,
            vehicletype_size,
            request_size,
            percent_size,
            line,
            margin,
            progress_size,
            dialog_size,
            field,
            delay_time[] = {-1, -1};
    /**
     * Root returned by getView; the submit bar, pager, options box and bottom dialog bar are added
     * to it later, and lookups by id such as OPTION_BOX and SHOW_DIALOG search inside it.
     */
    private RelativeLayout all;
    /**
     * Voucher row, also handed to the progress view through setViews while a request is framed.
     */
    private LinearLayout voucher;
    public Text costtext;
    /**
     * Price last written by setSpannable; the charge button subtracts the user's balance from it,
     * and page changes store it as the service price.
     */
    private double current_cost;
    /**
     * Credit from the latest cost response, 0 before one arrives; check, change and checkCash
     * compare it with the current cost to decide between credit and cash.
     */
    private double user_credit;

    /**
     * Index into costs, discounts and the response's services. It is reset to 0 when the pager is
     * built and is then followed by the pager's scroll position.
     */
    public int selectedservice = 0;
    public boolean Mode_Returning = false;
    public boolean Mode_PayingInDestination = false;
    public boolean Mode_PaysInCash = false;
    public ServiceModel[] providedservices;
    private VehicleTypeAdaptor vehicleTypeAdaptor;
    private ViewGroup viewGroup;
    private ProgressView progressView;
    /**
     * text is the info bar's ETA line and btn its add-destination button; both are created in
     * info().
     */
    private Text text, btn;
    /**
     * Full-size overlay of the submit bar; it receives the taps that start confirmRequest and is
     * passed to the progress view.
     */
    private View finalizer;
    /**
     * Set by the delay picker's buttons. It chooses the delay icon in updateNewOptions and the
     * time label of the delay bar.
     */
    private boolean is_delayed;
    public final int ID = 1234500;
    /**
     * Incremented before each use in title(boolean), so the first address title gets TOOLBAR_TEXT
     * + 0.
     */
    private int counter = -1;
    /**
     * Parallel arrays, one entry per service of the last cost response, indexed by
     * selectedservice.
     */
    private PriceModel[] discounts, costs;
    /**
     * Copied from the selected service's enable flag; when false, setSpannable shows the disabled
     * label instead of a price.
     */
    private boolean vehicleEnabled = true;
    private CostModel cost_model;
    /**
     * Created invisible so it keeps its space; it is shown after each successful cost response and
     * hidden (GONE) when a destination is removed.
     */
    private CardView infoBar;

    /**
     * Converts the fixed dp sizes to pixels and sets the activity's specification height to its
     * own toolbar plus three rows of this panel's toolbar height.
     */
    public SpecificationPanel(RequestActivity context, float[] dimen, int margin) {
        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
        this.size = ViewUtil.toPx(20, context);
        button_size = ViewUtil.toPx(35, context);
        this.toolbar_size = ViewUtil.toPx(40, context);
        this.option_size = ViewUtil.toPx(125, context);
        vehicletype_size = ViewUtil.toPx(80, context);
        this.request_size = ViewUtil.toPx(45, context);
        this.percent_size = ViewUtil.toPx(20, context);
        this.line = ViewUtil.toPx(1, context);
        this.dialog_size = ViewUtil.toPx(53, context);

        context.initRequest.specification_size = context.initRequest.toolbar_size + toolbar_size * 3;
        this.field = (int) (option_size * 1f / 3 - line * 1f / 2);

        // Any exception from filling the multi-destination data is printed and ignored, so
        // construction still finishes.
        try {
            MultipleUtil.fillData(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the root with only the address card and info bar stacked at the top. Everything
     * price-related is added to `all` later by sendRequest.
     */
    public View getView() {
        all = new RelativeLayout(context);
        all.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -2);
        p.addRule(ALIGN_PARENT_TOP);
        layout.setLayoutParams(p);
        layout.addView(topCard());
        layout.addView(info());
        all.addView(layout);
        return all;
    }

    /**
     * Bottom submit bar with id FINALIZE; the options box anchors ABOVE this id, so this bar must
     * be in the layout before the options box can be placed. The label and icon pulse together.
     */
    private View finalizeShipment() {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(FINALIZE);
        layout.setBackgroundResource(AppmodeUtil.getSecondary());
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, request_size);
        p.addRule(ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);
        // setElevation exists only from API 21, hence the version checks throughout the panel.
        if (Build.VERSION.SDK_INT >= 21) layout.setElevation(40f);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        pp.addRule(CENTER_IN_PARENT);
        box.setLayoutParams(pp);

        box.addView(text());
        box.addView(button());
        startAnim(box);
        layout.addView(box);
        // The overlay is added last, so it draws above the pulsing box and receives every tap on
        // the bar.
        layout.addView(clickable());
        return layout;
    }

    /**
     * Square icon sized to 5/12 of the bar height; for example, request_size 135 px gives
     * round(56.25) = 56 px.
     */
    private View button() {
        int size = Math.round(5f * request_size / 12f);
        int margin = ViewUtil.toPx(12, context);
        View view = new View(context);
        if (Build.VERSION.SDK_INT >= 21)
            view.setElevation(10f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.leftMargin = margin;
        view.setLayoutParams(p);
        view.setBackgroundResource(R.mipmap.add_white);
        return view;
    }

    /**
     * Service pager fed by VehicleTypeAdaptor, anchored directly above the options box at
     * vehicletype_size height.
     */
    private ViewPager vehicles(VehicleModel[] vehicles) {
        ViewPager pager = new ViewPager(context);
        adapter = new VehicleTypeAdaptor(context, this, vehicles, dimen);
        pager.setAdapter(adapter);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, vehicletype_size);
        p.addRule(ABOVE, OPTION_BOX);
        pager.setLayoutParams(p);
        return pager;
    }

    /**
     * Static three-label row, each label a third of dimen[0] wide, anchored above the options box.
     */
    private View vehicleType() {
        LinearLayout layout = new LinearLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
            }
        };
        layout.setId(VEHICLETYPE_ID);
        if (Build.VERSION.SDK_INT >= 21)
            layout.setElevation(20f);
        layout.setBackgroundResource(R.color.white);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, vehicletype_size);
        p.addRule(ABOVE, OPTION_BOX);
        layout.setLayoutParams(p);

        TextView text = new TextView(context);
        TextView van = new TextView(context);
        TextView truck = new TextView(context);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams((int) (dimen[0] / 3f), -1);
        text.setId(BIKE_ID);
        text.setLayoutParams(pp);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(Color.BLACK);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setGravity(Gravity.CENTER);
        text.setText("موتور");
        layout.addView(text);

        van.setId(TRUCK_ID);
        van.setLayoutParams(pp);
        van.setSingleLine();
        van.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        van.setTextColor(Color.BLACK);
        van.setGravity(Gravity.CENTER);
        van.setText("وانت");
        layout.addView(van);

        truck.setId(TRUCK_ID);
        truck.setLayoutParams(pp);
        truck.setSingleLine();
        truck.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        truck.setTextColor(Color.BLACK);
        truck.setGravity(Gravity.CENTER);
        truck.setText("کامیون");
        layout.addView(truck);
        return layout;
    }

    /**
     * Scales from 1.0 to 1.2 around the view's centre for one second, then reverses, repeating
     * indefinitely while the view is shown.
     */
    private void startAnim(View view) {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(animation);
    }

    private View text() {
        Text text = new Text(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.gravity = Gravity.CENTER_VERTICAL;
        text.setLayoutParams(p);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(Color.WHITE);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setText("ثبت نهایی");
        return text;
    }

    /**
     * The overlay is kept in `finalizer` so confirmRequest and sendRequest can hand it to the
     * progress view.
     */
    private View clickable() {
        finalizer = new View(context);
        if (Build.VERSION.SDK_INT >= 21) finalizer.setElevation(4f);
        finalizer.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        ViewUtil.setBackground(finalizer, context);
        finalizer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAgreement();
            }
        });
        return finalizer;
    }

    /**
     * Options box with id OPTION_BOX, anchored above FINALIZE; the pager and the bottom dialog bar
     * anchor above it. It fades in each time it is attached to the window.
     */
    private View options(CostModel model, CostModel.PricesList all_cost, CostModel.PricesList discount_cost) {
        final LinearLayout layout = new LinearLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                SpecificationPanel.this.animate(this);
            }
        };
        layout.setId(OPTION_BOX);
        if (Build.VERSION.SDK_INT >= 21)
            layout.setElevation(20f);
        layout.setBackgroundResource(R.color.white);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, option_size);
        p.addRule(ABOVE, FINALIZE);
        layout.setLayoutParams(p);

        // The money column and the function column are each half of dimen[0] wide.
        layout.addView(moneyBox(model, all_cost, discount_cost));
        layout.addView(functionBox());
        return layout;
    }

    /**
     * Three field-high rows (price, voucher, credit) separated by line() views, which take any
     * leftover height through their weight.
     */
    private View moneyBox(CostModel model, CostModel.PricesList all_cost, CostModel.PricesList discount_cost) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(Math.round(dimen[0] / 2), -1);
        layout.setLayoutParams(p);
        layout.addView(text(model, all_cost, discount_cost));
        layout.addView(line());
        layout.addView(voucher());

        layout.addView(line());
        layout.addView(charge());
        return layout;
    }

    /**
     * Credit row: the label (id 4858) sits at the right, and a container fills the space to its
     * left. The container's contents depend on its measured size, so they are built in a
     * global-layout listener.
     */
    private View charge() {
        RelativeLayout voucher = new RelativeLayout(context);
        voucher.setLayoutParams(new LinearLayout.LayoutParams(-1, field));
        ViewUtil.setBackground(voucher, context);

        final RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(LEFT_OF, 4858);
        layout.setLayoutParams(params);
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes it run once, so only one box is added even
                // though layouts repeat.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                layout.addView(box(layout.getWidth(), layout.getHeight()));
            }
        });

        Text text = new Text(context);
        text.setId(4858);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setText("اعتبار من");

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.leftMargin = margin;
        textParams.rightMargin = margin;
        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        text.setLayoutParams(textParams);
        text.setTextColor(Color.DKGRAY);
        voucher.addView(text);
        voucher.addView(layout);
        return voucher;
    }

    /**
     * Builds the credit box inside the measured container. For example, width 300 and height 100:
     * 300·236/591 ≈ 119.8 exceeds 100, so width drops until 250, where 250·236/591 ≈ 99.8 fits.
     */
    private View box(int width, int height) {

        // shrink the width until the charge box keeps its 591:236 aspect ratio inside the given height
        while (height < width * 236 / 591f)
            width--;

        // Height is recomputed from the final width, so the box keeps the image ratio; for 250
        // this gives 99 px.
        height = (int) (width * 236f / 591);

        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(params);
        layout.setBackgroundResource(R.mipmap.charge_box);

        Text text = new Text(context);
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(-2, -2);
        textParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The balance text is right-aligned with a margin of a fifth of the width, and its size is
        // a third of the box height in pixels.
        textParams.rightMargin = width / 5;
        text.setLayoutParams(textParams);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3f);
        text.setSingleLine();
        text.setText(NumberFormat.getNumberInstance(Locale.US).format(UserInstance.getUser(context).getBalance()));

        View clickable = new View(context);
        RelativeLayout.LayoutParams clickParams = new RelativeLayout.LayoutParams(width / 3, -1);
        clickParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        clickable.setLayoutParams(clickParams);
        // Left third of the box opens the charge screen with the missing amount. For example, cost
        // 50,000 and balance 20,000 request 30,000; with balance 60,000 the value clamps to 0.
        clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double value = current_cost - UserInstance.getUser(context).getBalance();
                if (value < 0) value = 0;
                context.redirectToCharge(value);
            }
        });

        layout.addView(text);
        layout.addView(clickable);

        return layout;
    }

    /**
     * Gray divider with weight 1 and wrapped height, so it takes whatever height the column has
     * left beside the fixed-height rows.
     */
    private View line() {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
        view.setBackgroundColor(Color.GRAY);
        return view;
    }

    /**
     * Row that toggles the delay bar through show(false). When show reports that the voucher bar
     * was open instead, the row clicks itself again 400 ms later, after the closing bar's removal
     * has run, so the delay bar then opens.
     */
    private View newOptions() {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
        ViewUtil.setBackground(layout, context);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shouldReplay = show(false);
                if (shouldReplay) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            layout.performClick();
                        }
                    }, 400);
                }
            }
        });
        View icon = new View(context);
        icon.setId(DELAY_ID);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(margin, 0, margin, 0);
        icon.setLayoutParams(params);
        icon.setBackgroundResource(R.mipmap.delay_off);

        Text text = new Text(context);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setText("سفر با تأخیر");
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2, 1);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        textParams.setMargins(margin, 0, 0, 0);
        text.setLayoutParams(textParams);
        text.setTextColor(Color.DKGRAY);
        layout.addView(text);
        layout.addView(icon);
        return layout;
    }

    /**
     * Small square that opens the picker; it passes no label, so no text is updated afterwards.
     * With isDelay it carries DELAY_ID and the delay icon.
     */
    private View newOptionItem(final boolean isDelay) {
        Text text = new Text(context);
        if (isDelay) text.setId(DELAY_ID);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.leftMargin = (int) (margin * 1f / 2);
        text.setLayoutParams(p);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        text.setGravity(Gravity.CENTER);
        if (isDelay) text.setBackgroundResource(R.mipmap.delay_off);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPicker(isDelay, null);
            }
        });
        return text;
    }

    /**
     * Swaps the icon of the first view with DELAY_ID in the activity according to is_delayed; does
     * nothing when no such view is attached.
     */
    private void updateNewOptions() {
        View delay = context.findViewById(DELAY_ID);
        if (delay != null) {
            if (is_delayed)
                delay.setBackgroundResource(R.mipmap.delay_on);
            else
                delay.setBackgroundResource(R.mipmap.delay_off);
        }
    }

    /**
     * Voucher row; tapping toggles the bottom bar in voucher mode. Like the delay row, it replays
     * the click after 400 ms when show reports that the other kind of bar was open.
     */
    private View voucher() {
        voucher = new LinearLayout(context);
        voucher.setOrientation(LinearLayout.HORIZONTAL);
        voucher.setLayoutParams(new LinearLayout.LayoutParams(-1, field));
        ViewUtil.setBackground(voucher, context);
        voucher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shouldReplay = show(true);
                if (shouldReplay) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            voucher.performClick();
                        }
                    }, 400);
                }
            }
        });

        View icon = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(margin, 0, margin, 0);
        icon.setLayoutParams(params);
        icon.setBackgroundResource(R.mipmap.ic_percentage);

        Text text = new Text(context);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setText("کد تخفیف؟");
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-2, -2, 1);
        textParams.gravity = Gravity.CENTER_VERTICAL;
        text.setLayoutParams(textParams);
        text.setTextColor(Color.DKGRAY);
        voucher.addView(text);
        voucher.addView(icon);
        return voucher;
    }

    /**
     * Price row. The first price uses the bike express entries: the cost passed on is the full
     * price minus the discount. For example, 12,000 and 2,000 pass cost 10,000 and discount 2,000.
     * The percentage badge starts GONE, and setSpannable shows it when a discount applies.
     */
    private View text(CostModel model, CostModel.PricesList all_cost, CostModel.PricesList discount_cost) {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, field);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);

        costtext = new Text(context);
        costtext.setId(COST_TEXT_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-2, -2);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        costtext.setLayoutParams(p);
        costtext.setGravity(Gravity.CENTER);
        costtext.setTextColor(Color.DKGRAY);
        costtext.setSingleLine();
        costtext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

        TextView percentage = new TextView(context);
        percentage.setId(PERCENTAGE_ID);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(percent_size, percent_size);
        pp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pp.addRule(RelativeLayout.CENTER_VERTICAL);
        pp.leftMargin = margin / 2;
        percentage.setLayoutParams(pp);
        percentage.setSingleLine();
        percentage.setTextColor(Color.WHITE);
        percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        percentage.setGravity(Gravity.CENTER);
        percentage.setBackgroundResource(R.mipmap.ic_percentage);
        percentage.setTypeface(percentage.getTypeface(), Typeface.BOLD);
        percentage.setVisibility(View.GONE);
        percentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The badge only opens the breakdown while it is visible.
                if (view.getVisibility() == View.VISIBLE) {
                    showPercentageLog();
                }
            }
        });
        setSpannable(model, all_cost.getExpress_price_bike() - discount_cost.getExpress_price_bike(),
                discount_cost.getExpress_price_bike(), costtext, percentage);
        // Scaling enlarges the drawn price without changing its measured size, so it stays centred
        // in the same space.
        costtext.setScaleX(1.25f);
        costtext.setScaleY(1.25f);
        layout.addView(costtext);
        layout.addView(percentage);
        return layout;
    }

    /**
     * Records and shows the price of the current ride. When text and percentage are null, as from
     * manageCost, the views are found by id instead. The displayed amount comes from the
     * activity's cost getters, not from the arguments, which are only stored per ride id.
     */
    private void setSpannable(CostModel model, double cost, double discount, Text text, TextView percentage) {
        if (vehicleEnabled) {
            DetailModel ride = MultipleUtil.getCurrentRide(context);
            if (ride != null) {
                // The per-ride maps are filled only for a real price; the -1 two-way case relies
                // on values that MultipleUtil.setPriceMultipleTwoWays prepared.
                if (cost != -1 && discount != -1) {
                    context.current_price.put(ride.getId(), cost);
                    context.current_discount.put(ride.getId(), discount);
                    context.current_price_list.put(ride.getId(), model);
                }
                String string;
                Text costView;
                TextView percentageView;
                if (text != null)
                    costView = text;
                else
                    costView = context.findViewById(COST_TEXT_ID);
                if (percentage != null)
                    percentageView = percentage;
                else
                    percentageView = context.findViewById(PERCENTAGE_ID);
                double off;
                // Without both views attached, nothing is written to the ride or shown.
                if (costView != null && percentageView != null) {
                    // -1 marks a two-way price already computed for a multiple-destination ride
                    if (cost != -1 && discount != -1) {
                        ride.setService_price(String.valueOf(context.getLastCost()));
                        off = context.getLastDiscount();
                        ride.setDiscount(String.valueOf(off));
                        current_cost = context.getCost();
                        string = NumberFormat.getInstance(Locale.US).format(current_cost) + "  تومان";
                    } else {
                        ride.setService_price(String.valueOf(context.getLastCostTwoWays()));
                        off = context.getLastDiscountTwoWays();
                        ride.setDiscount(String.valueOf(off));

                        current_cost = context.getCostTwoWays();
                        string = NumberFormat.getInstance(Locale.US).format(current_cost) + "  تومان";
                    }
                    // The number is drawn at 20 sp and everything from the double space on at 10
                    // sp. For example, 25000 gives "25,000  " plus the unit suffix: indexOf of the
                    // double space is 6, so characters 0 to 6 are large.
                    SpannableString span = new SpannableString(string);
                    span.setSpan(new AbsoluteSizeSpan(10, true), string.indexOf("  "), string.length(), 0);
                    span.setSpan(new AbsoluteSizeSpan(20, true), 0, string.indexOf("  "), 0);

                    costView.setText(span);
                    // The badge appears only for a discount greater than zero; a zero or negative
                    // discount hides it.
                    if (off > 0)
                        percentageView.setVisibility(View.VISIBLE);
                    else percentageView.setVisibility(View.GONE);
                }
            }
        } else {
            // When the selected service is disabled, no price is recorded; the cost view shows the
            // fixed label at 10 sp, falling back to costtext when no view was passed.
            String string = "غیر فعال";
            SpannableString span = new SpannableString(string);
            span.setSpan(new AbsoluteSizeSpan(10, true), 0, string.length(), 0);
            if (text == null) text = costtext;
            text.setText(span);
        }
    }

    /**
     * One-time fade from transparent to opaque over 350 ms.
     */
    private void animate(final LinearLayout cardView) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(350);
        alphaAnimation.setRepeatCount(0);
        cardView.startAnimation(alphaAnimation);
    }

    /**
     * Info card holding the ETA text at the right and the add-destination button at the left. It
     * starts INVISIBLE, so it reserves its height before prices load.
     */
    private View info() {
        infoBar = new CardView(context);
        infoBar.setCardElevation(6f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(margin, 0, margin, ViewUtil.toPx(3, context));
        infoBar.setLayoutParams(p);
        infoBar.setRadius(0);
        infoBar.setVisibility(View.INVISIBLE);
        text = new Text(context);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-2, -2);
        pp.setMargins(margin, 0, margin, 0);
        pp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        text.setLayoutParams(pp);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        text.setTextColor(Color.DKGRAY);
        text.setGravity(Gravity.CENTER);

        btn = new Text(context);
        btn.setSingleLine();
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btn.setTextColor(context.getResources().getColor(AppmodeUtil.getColor1()));
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(-2, (int) (2 * dialog_size / 3f));
        btnParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

        btn.setLayoutParams(btnParams);
        btn.setGravity(Gravity.CENTER);
        btn.setText("اضافه کردن مسیر +");
        ViewUtil.setBackground(btn, context);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultipleUtil.add(context);
            }
        });

        // With two or more destinations the add button is hidden; for example, a
        // destination_counter of 1 keeps it visible. remove() repeats this check after a deletion.
        if (context.destination_counter >= 2)
            btn.setVisibility(View.INVISIBLE);
        else btn.setVisibility(View.VISIBLE);

        infoBar.addView(text);
        infoBar.addView(btn);
        btn.setPadding(margin, 0, margin, 0);
        return infoBar;
    }

    /**
     * Address card whose top margin is the activity toolbar height minus demargin.
     * MultipleUtil.createAddress fills its rows using this panel.
     */
    private View topCard() {
        final CardView cardView = new CardView(context);
        cardView.setCardElevation(6f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.setMargins(margin, context.initRequest.toolbar_size - context.initRequest.demargin, margin, ViewUtil.toPx(1, context));
        cardView.setLayoutParams(p);
        cardView.setRadius(0);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        MultipleUtil.createAddress(this, layout, context);

        cardView.addView(layout);
        // The progress view needs the card's real height, so it is created after the first layout
        // and only once; sendRequest polls until this has happened.
        cardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cardView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (progressView == null) {
                    // For example, toolbar 120 px, card 300 px, demargin 30 px and margin 40 px
                    // give 120 + 300 − 30 − 20 = 370 px.
                    progress_size = (int) (context.initRequest.toolbar_size + cardView.getHeight() - context.initRequest.demargin - 1f * margin / 2);
                    progressView = new ProgressView(context, all, dimen, progress_size);
                }
            }
        });
        return cardView;
    }

    /**
     * One-dp light-gray divider, inset by three margins on each side.
     */
    public View separator() {
        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, ViewUtil.toPx(1, context));
        p.leftMargin = margin * 3;
        p.rightMargin = margin * 3;
        view.setLayoutParams(p);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Address row with a logo at the right and the address text, at least toolbar_size high.
     * isPrime chooses the receiver address, otherwise the sender address.
     */
    public View item(boolean isPrime) {
        RelativeLayout toolbar = new RelativeLayout(context);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        toolbar.setMinimumHeight(toolbar_size);
        ViewUtil.setBackground(toolbar, context);
        toolbar.addView(logo(isPrime));
        toolbar.addView(title(isPrime));
        return toolbar;
    }

    /**
     * Address text anchored left of LOGO_ID and right of EDIT_ID, wrapping to several lines and
     * ending in an ellipsis. It shows a placeholder unless ride_0 has a geo entry with a non-null
     * address.
     */
    private View title(boolean isPrime) {
        int margin = ViewUtil.toPx(10, context);
        int small = ViewUtil.toPx(2, context);
        Text text = new Text(context);
        counter++;
        text.setId(TOOLBAR_TEXT + counter);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-2, -2);
        p.addRule(CENTER_VERTICAL);
        p.addRule(LEFT_OF, LOGO_ID);
        p.addRule(RIGHT_OF, EDIT_ID);
        p.setMargins(margin, small, margin, small);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setSingleLine(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.DKGRAY);

        if (!isPrime) {
            text.setText("آدرس مبدأ مشخص نیست");
            if (context.model.getRide_0().getSender_geo() != null && context.model.getRide_0().getSender_geo().getAddress() != null)
                text.setText(context.model.getRide_0().getSender_geo().getAddress());
        } else {
            text.setText("آدرس مقصد مشخص نیست");
            if (context.model.getRide_0().getReceiver_geo() != null && context.model.getRide_0().getReceiver_geo().getAddress() != null)
                text.setText(context.model.getRide_0().getReceiver_geo().getAddress());
        }
        return text;
    }

    /**
     * Square of 3/8 of toolbar_size at the right edge, not clickable or focusable; for example,
     * 120 px gives 45 px.
     */
    private View logo(final boolean isPrime) {
        int margin = ViewUtil.toPx(10, context);
        View button = new View(context);
        button.setId(LOGO_ID);
        int size = (int) (3f * toolbar_size / 8);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
        p.addRule(CENTER_VERTICAL);
        p.addRule(ALIGN_PARENT_RIGHT);
        p.rightMargin = margin;
        button.setLayoutParams(p);
        button.setClickable(false);
        button.setFocusable(false);
        return button;
    }

    /**
     * Four toggle rows separated by weighted spaces; the insurance row is built but set to GONE in
     * functionItem, so only three show.
     */
    private View functionBox() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams((int) (dimen[0] / 2f), -1);
        layout.setLayoutParams(p);

        layout.addView(space());
        layout.addView(functionItem(RETURN_MODE));
        layout.addView(space());
        layout.addView(functionItem(PAYMENT_MODE));
        layout.addView(space());
        layout.addView(functionItem(CASH_MODE));
        layout.addView(space());
        layout.addView(functionItem(INSURANCE_MODE));
        return layout;
    }

    private View space() {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1));
        return space;
    }

    private View spaceH() {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1));
        return space;
    }

    /**
     * The row's id is its type, which lets check and change find the CASH_MODE row among its
     * siblings.
     */
    private View functionItem(int type) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setId(type);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        setFunction(layout, type);
        layout.addView(title(type));
        if (type == INSURANCE_MODE) layout.setVisibility(View.GONE);
        return layout;
    }

    /**
     * Two-choice toggle. A tap counts only while the row's alpha is exactly 1; rows greyed to 0.6
     * ignore taps. Selecting one button first writes its value and reprices, and then unselects
     * the other. Payment and return changes then re-evaluate the cash row through its parent.
     */
    private void setFunction(final LinearLayout layout, final int type) {

        final Text button1 = createButton(type, false);
        final Text button2 = createButton(type, true);

        layout.addView(button1);
        layout.addView(button2);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((LinearLayout) view.getParent()).getAlpha() == 1f) {
                    setMode(true, button1, type);
                    setMode(false, button2, type);
                    if (type == PAYMENT_MODE) {
                        change(type, (LinearLayout) layout.getParent());
                    } else if (type == RETURN_MODE)
                        check(type, (LinearLayout) layout.getParent());
                }
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((LinearLayout) view.getParent()).getAlpha() == 1f) {
                    setMode(true, button2, type);
                    setMode(false, button1, type);
                    if (type == PAYMENT_MODE) {
                        change(type, (LinearLayout) layout.getParent());
                    } else if (type == RETURN_MODE)
                        check(type, (LinearLayout) layout.getParent());
                }
            }
        });
        // Sets the cash row's starting state from user_credit, which sendRequest assigns before
        // building the options box.
        checkCash(type, layout, button1, button2);
    }

    /**
     * Runs after a return-trip choice. It compares credit with the two-way cost for
     * multi-destination return trips, otherwise with the normal cost. Enough credit re-enables the
     * cash row and selects credit, unless the receiver pays; too little greys the row and forces
     * cash. For example, credit 30,000 against a cost of 25,000 counts as enough.
     */
    private void check(int type, LinearLayout parent) {
        boolean isCreditEnough;
        if (type == RETURN_MODE) {
            LinearLayout layout = parent.findViewById(CASH_MODE);
            if (MultipleUtil.isMultiple(context) && isTwoWays()) {
                if (user_credit >= context.getCostTwoWays())
                    isCreditEnough = true;
                else isCreditEnough = false;
            } else {
                if (user_credit >= context.getCost())
                    isCreditEnough = true;
                else isCreditEnough = false;
            }

            if (isCreditEnough) {
                if (!context.model.getRide_0().getWho_pays().equals("receiver")) {
                    layout.setAlpha(1f);
                    View button2 = layout.findViewById(BUTTON_2);
                    View button1 = layout.findViewById(BUTTON_1);
                    setMode(true, (Text) button2, CASH_MODE);
                    setMode(false, (Text) button1, CASH_MODE);
                }
            } else {
                layout.setAlpha(0.6f);
                View button2 = layout.findViewById(BUTTON_2);
                View button1 = layout.findViewById(BUTTON_1);
                setMode(false, (Text) button2, CASH_MODE);
                setMode(true, (Text) button1, CASH_MODE);
            }
        }
    }

    /**
     * True only when ride_0 has service details and its return-trip value equals "yes"; a null
     * value anywhere gives false.
     */
    private boolean isTwoWays() {
        return (context.model.getRide_0().getService_details() != null
                && context.model.getRide_0().getService_details().getReturn_trip() != null
                && context.model.getRide_0().getService_details().getReturn_trip().equals("yes"));
    }

    /**
     * Runs after a payer choice. A receiver-paid ride greys the cash row and forces cash.
     * Otherwise the row is re-enabled with credit selected only when credit covers the cost; when
     * it does not, the row keeps its state.
     */
    private void change(int type, LinearLayout parent) {
        if (type == PAYMENT_MODE) {
            LinearLayout layout = parent.findViewById(CASH_MODE);
            if (context.model.getRide_0().getWho_pays().equals("receiver")) {
                layout.setAlpha(0.6f);
                View button2 = layout.findViewById(BUTTON_2);
                View button1 = layout.findViewById(BUTTON_1);
                setMode(false, (Text) button2, CASH_MODE);
                setMode(true, (Text) button1, CASH_MODE);
            } else {
                boolean isCreditEnough;
                if (MultipleUtil.isMultiple(context) && isTwoWays()) {
                    if (user_credit >= context.getCostTwoWays())
                        isCreditEnough = true;
                    else isCreditEnough = false;
                } else {
                    if (user_credit >= context.getCost())
                        isCreditEnough = true;
                    else isCreditEnough = false;
                }

                if (isCreditEnough) {
                    layout.setAlpha(1f);
                    View button2 = layout.findViewById(BUTTON_2);
                    View button1 = layout.findViewById(BUTTON_1);
                    setMode(true, (Text) button2, CASH_MODE);
                    setMode(false, (Text) button1, CASH_MODE);
                }

            }
        }
    }

    /**
     * Initial state of the cash row only. A cost above the credit greys the row and selects cash;
     * a cost within the credit selects credit at full opacity. For example, cost 25,000 and credit
     * 20,000 give cash.
     */
    private void checkCash(int type, LinearLayout layout, Text button1, Text button2) {
        if (type == CASH_MODE) {
            String type_cash = null;
            boolean isCreditShort, isCreditEnough;
            if (MultipleUtil.isMultiple(context) && isTwoWays()) {
                isCreditShort = context.getCostTwoWays() > user_credit;
                isCreditEnough = context.getCostTwoWays() <= user_credit;
            } else {
                isCreditShort = context.getCost() > user_credit;
                isCreditEnough = context.getCost() <= user_credit;
            }
            if (isCreditShort) {
                type_cash = "cash";
                layout.setAlpha(0.6f);
            } else if (isCreditEnough) {
                type_cash = "credit";
                layout.setAlpha(1f);
            }
            if (type_cash != null) {
                if (type_cash.equals("cash")) {
                    setMode(true, button1, type);
                    setMode(false, button2, type);
                } else if (type_cash.equals("credit")) {
                    setMode(false, button1, type);
                    setMode(true, button2, type);
                }
            }
        }
    }

    /**
     * BUTTON_1 (isSelected false) is the first button and BUTTON_2 the second. The tag is the
     * value setMode writes into the model; the default case covers RETURN_MODE.
     */
    private Text createButton(int type, boolean isSelected) {
        Text text = new Text(context);
        if (!isSelected)
            text.setId(BUTTON_1);
        else text.setId(BUTTON_2);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(button_size, button_size);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.leftMargin = (int) (margin * 1f / 2);
        text.setLayoutParams(p);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        text.setGravity(Gravity.CENTER);
        if (isSelected) switch (type) {
            case PAYMENT_MODE:
                text.setText("مبدأ");
                text.setTag("sender");
                break;
            case CASH_MODE:
                text.setText("اعتبار");
                text.setTag("credit");
                break;
            case INSURANCE_MODE:
                text.setText("2");
                text.setTag("basic");
                break;
            default:
                text.setText("خیر");
                text.setTag("no");
                break;
        }
        else switch (type) {
            case PAYMENT_MODE:
                text.setText("مقصد");
                text.setTag("receiver");
                break;
            case CASH_MODE:
                text.setText("نقد");
                text.setTag("cash");
                break;
            case INSURANCE_MODE:
                text.setText("10");
                text.setTag("premium");
                break;
            default:
                text.setText("بله");
                text.setTag("yes");
                break;
        }
        // BUTTON_2 starts selected, so creating each row writes its default ("no", "sender",
        // "credit" or "basic") and reprices once. costs must therefore already be filled.
        setMode(isSelected, text, type);
        return text;
    }

    /**
     * Always restyles the button. Only a selected button writes its tag into ride_0 and reprices,
     * and only the return row also refreshes the ETA.
     */
    private void setMode(boolean isSelected, Text text, int type) {
        if (isSelected) {
            text.setBackgroundResource(R.drawable.blue_function_box);
            text.setTextColor(Color.WHITE);
        } else {
            text.setBackgroundResource(R.drawable.gray_function_box);
            text.setTextColor(Color.DKGRAY);
        }
        if (isSelected) {
            switch (type) {
                case RETURN_MODE:
                    context.model.getRide_0().getService_details().setReturn_trip(String.valueOf(text.getTag()));
                    break;
                case PAYMENT_MODE:
                    context.model.getRide_0().setWho_pays(String.valueOf(text.getTag()));
                    break;
                case CASH_MODE:
                    context.model.getRide_0().setPayment_method(String.valueOf(text.getTag()));
                    break;
                case INSURANCE_MODE:
                    context.model.getRide_0().getService_details().setInsurance(String.valueOf(text.getTag()));
                    break;
            }
            manageCost();
            if (type == RETURN_MODE) setInfoBar();
        }
    }

    /**
     * Reprices the selected service when ride_0 has service details. Return trips go through
     * setReturnType; otherwise the normal price minus its discount is passed. For example, normal
     * 20,000 and discount 3,000 pass cost 17,000 and discount 3,000.
     */
    private void manageCost() {
        if (context.model.getRide_0().getService_details() != null) {
            if (context.model.getRide_0().getService_details().getReturn_trip().equals("yes"))
                setReturnType();
            else if (context.model.getRide_0().getService_details().getInsurance() != null && context.model.getRide_0().getService_details().getInsurance().equals("premium"))
                setSpannable(cost_model, costs[selectedservice].getNormal() - discounts[selectedservice].getNormal(), discounts[selectedservice].getNormal(), null, null);
            else
                setSpannable(cost_model, costs[selectedservice].getNormal() - discounts[selectedservice].getNormal(), discounts[selectedservice].getNormal(), null, null);
        }
    }

    /**
     * Premium insurance and single-destination return trips use the service's return price. A
     * multi-destination return trip without premium has MultipleUtil prepare two-way prices, and
     * then passes -1 so setSpannable reads the activity's two-way getters.
     */
    private void setReturnType() {
        if (context.model.getRide_0().getService_details().getInsurance() != null && context.model.getRide_0().getService_details().getInsurance().equals("premium"))
            setSpannable(cost_model, costs[selectedservice].getReturn_price() - discounts[selectedservice].getReturn_price(), discounts[selectedservice].getReturn_price(), null, null);
        else if (MultipleUtil.isMultiple(context)) {
            MultipleUtil.setPriceMultipleTwoWays(context);
            setSpannable(cost_model, -1, -1, null, null);
        } else
            setSpannable(cost_model, costs[selectedservice].getReturn_price() - discounts[selectedservice].getReturn_price(), discounts[selectedservice].getReturn_price(), null, null);
    }

    /**
     * Row label chosen by type; the default branch labels the return row.
     */
    private View title(int type) {
        Text text = new Text(context);
        text.setLayoutParams(new LinearLayout.LayoutParams(-2, -1, 1));
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setMaxLines(2);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        text.setEllipsize(TextUtils.TruncateAt.END);
        switch (type) {
            case PAYMENT_MODE:
                text.setText("پرداخت کرایه در");
                break;
            case CASH_MODE:
                text.setText("نوع پرداخت");
                break;
            case INSURANCE_MODE:
                text.setText("سقف بیمه (تومان)");
                break;
            default:
                text.setText("پیک به مبدا بازگردد");
                break;
        }
        text.setPadding(margin, 0, margin, 0);
        return text;
    }


    /**
     * Submits immediately, without the confirmation dialog that TYPE_CONFIRM would show.
     */
    @Override
    public void onAgreement() {
        confirmRequest();
    }

    /**
     * Asks before closing; confirming finishes the activity through the default branch of
     * getButtonInterface.
     */
    @Override
    public void onExit() {
        showDialog(TYPE_EXIT, false);
    }

    /**
     * Cancelable dialog whose text, positive label and positive action are all keyed by type; the
     * negative button only dismisses.
     */
    private void showDialog(final int type, final boolean isSource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setMessage(getMessage(type))
                .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(getButton(type), getButtonInterface(type, isSource));
        AlertDialog dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * TYPE_EDIT returns to source or destination selection according to isSource, TYPE_CONFIRM
     * submits, and any other type finishes the activity.
     */
    private DialogInterface.OnClickListener getButtonInterface(final int type, final boolean isSource) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (type == TYPE_EDIT) {
                    if (isSource) {
                        context.initRequest.setView(InitPanel.SELECT_Source);
                    } else context.initRequest.setView(InitPanel.SELECT_Destination);
                } else if (type == TYPE_CONFIRM) {
                    confirmRequest();
                } else context.finish();
            }
        };
    }

    private String getButton(int type) {
        String label;
        switch (type) {
            case TYPE_EDIT:
                label = "بله، ادامه میدهم";
                break;
            case TYPE_CONFIRM:
                label = "بله، نهایی میکنم";
                break;
            default:
                label = "بله، خارج میشوم";
        }
        return label;
    }

    private String getMessage(int type) {
        String message;
        switch (type) {
            case TYPE_EDIT:
                message = "به صفحه مربوط به ویرایش اطلاعات بازخواهید گشت. ادامه میدهید؟";
                break;
            case TYPE_CONFIRM:
                message = "درخواست خود را نهایی میکنید؟";
                break;
            default:
                message = "همه اطلاعات مربوط به این درخواست حذف و این صفحع بسته میشود. ادامه میدهید؟";
        }
        return message;

    }

    /**
     * A response that is not valid JSON is printed and leaves requestModel null. Data is refilled
     * only when order data is present, but the activity is marked changed and moves to the next
     * step in every case.
     */
    private void saveRequest(String response) {
        RequestModel requestModel = null;
        try {
            requestModel = new Gson().fromJson(response, RequestModel.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (requestModel != null && requestModel.getOrder_data() != null) {
            MultipleUtil.fillData(requestModel, context);
        }
        context.isChanged = true;
        context.showNext();
    }

    private void changeProgressSize() {
    }

    /**
     * Dialog-based voucher entry. The field is looked up inside this dialog's own view, so it is
     * not confused with the bottom bar's field of the same id. An empty entry is sent as an empty
     * string.
     */
    @Override
    public void onClick(View v) {
        final View dialogView = createCodeView();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setMessage("کد تخفیف معتبر خود را وارد کنید.")
                .setPositiveButton("ثبت کد", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EditText text = dialogView.findViewById(VOL_TEXT_ID);
                        if (text != null)
                            sendRequest(text.getText().toString());
                    }
                }).setNegativeButton("انصراف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setView(dialogView);
        Dialog dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * Single centred, single-line field with id VOL_TEXT_ID, styled by ViewUtil.set.
     */
    private View createCodeView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText editText = new EditText(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.leftMargin = margin;
        p.rightMargin = margin;
        p.topMargin = margin * 2;
        p.bottomMargin = margin * 2;
        editText.setLayoutParams(p);
        editText.setId(VOL_TEXT_ID);
        editText.setEllipsize(TextUtils.TruncateAt.END);
        editText.setHintTextColor(Color.GRAY);
        editText.setTextColor(Color.DKGRAY);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        editText.setSingleLine();
        editText.setGravity(Gravity.CENTER);
        ViewUtil.set(editText, context);
        editText.setHint("کد تخفیف را وارد کنید");
        layout.addView(editText);
        return layout;
    }

    /**
     * Clears the ETA line, then asks ETADistance for the route time. The route includes the return
     * legs when return trip is "yes". The callback fills the line asynchronously, and an error
     * leaves it empty.
     */
    private void setInfoBar() {
        text.setText("");

        ETADistance.CallBack callBack = new ETADistance.CallBack() {
            @Override
            public void onResult(String result) {
                if (text != null)
                    text.setText("زمان تقریبی سفر: " + result);
            }

            @Override
            public void onError() {
            }
        };

        if (context.model.getRide_0().getService_details() != null
                && context.model.getRide_0().getService_details().getReturn_trip() != null
                && context.model.getRide_0().getService_details().getReturn_trip().equals("yes"))
            ETADistance.getDistance(context, MultipleUtil.getAll(context, true), callBack);
        else
            ETADistance.getDistance(context, MultipleUtil.getAll(context, false), callBack);
    }

    /**
     * Shows the original price as cost plus discount, and the discount, using two-way values for
     * multi-destination return trips. For example, cost 17,000 and discount 3,000 show 20,000 and
     * 3,000.
     */
    private void showPercentageLog() {
        String price;
        String discount;
        if (MultipleUtil.isMultiple(context) && isTwoWays()) {
            price = NumberFormat.getNumberInstance(Locale.US).format(context.getCostTwoWays() + context.getDiscountTwoWays());
            discount = NumberFormat.getNumberInstance(Locale.US).format(context.getDiscountTwoWays());
        } else {
            price = NumberFormat.getNumberInstance(Locale.US).format(context.getCost() + context.getDiscount());
            discount = NumberFormat.getNumberInstance(Locale.US).format(context.getDiscount());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true)
                .setMessage("قیمت اولیه : " + price + " تومان" + "\n" + "میزان تخفیف : " + discount + " تومان")
                .setPositiveButton("خب", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * Stores the multi-destination prices first, then submits ride_0 through Rest.addRequest.
     * progressView must already exist, so this relies on the top card having been laid out.
     * Retrying repeats the whole submission.
     */
    private void confirmRequest() {
        printPrices();
        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                confirmRequest();
            }
        });
        changeProgressSize();
        progressView.setFramed();
        // An exception while collecting the views to frame, such as the activity's left button
        // having no child, is printed, and the submission continues.
        try {
            progressView.setViews(voucher, finalizer, context.initRequest.leftButton.getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressView.showProgress(13);
        new Rest(context).addRequest(context.model, UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(String response) {
                // Every callback does nothing once the activity is closed, so late responses don't
                // touch views or start the next step.
                if (!context.isClosed) {
                    progressView.hideProgress();
                    saveRequest(response);
                }
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed) {
                    progressView.showProgress(12);
                    ErrorUtil.classify(error, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed) {
                    progressView.showProgress(14);
                }
            }
        });
    }

    /**
     * Only for multi-destination rides. For a return trip, each ride's service price and discount
     * are overwritten with its two-way values by id. In every multi-destination case, all the
     * activity's price maps are then saved under the tracking code.
     */
    private void printPrices() {
        if (MultipleUtil.isMultiple(context)) {
            if (context.model.getRide_0() != null
                    && context.model.getRide_0().getService_details() != null
                    && context.model.getRide_0().getService_details().getReturn_trip() != null
                    && context.model.getRide_0().getService_details().getReturn_trip().equals("yes")) {

                for (DetailModel ride : MultipleUtil.getAll(context)) {
                    double discount = context.getDiscountTwoWays(ride.getId());
                    double price = context.getCostTwoWays(ride.getId());
                    ride.setService_price(String.valueOf(price));
                    ride.setDiscount(String.valueOf(discount));
                }
            }
            UltimatePriceModel priceModel = new UltimatePriceModel(context.current_price, context.current_price_two_ways, context.current_discount, context.current_discount_two_ways, context.current_price_list);
            PriceInstance.set(priceModel, context.model.getTracking_code(), context);
        }
    }

    /**
     * Picker dialog: the negative button clears the delay and resets the label, the positive
     * button marks the delay and shows the chosen time, and the neutral button only dismisses.
     * is_delayed changes only when isDelay is true. For example, delay_time {9, 1} shows 9:30.
     */
    private void launchPicker(final boolean isDelay, final Text text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message;
        if (!isDelay)
            message = "تعیین میزان توقف";
        else message = "تعیین زمان درخواست";
        builder.setView(createPickerView(isDelay)).setMessage(message);
        builder.setNegativeButton("حذف", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isDelay) is_delayed = false;
                updateNewOptions();
                if (text != null) text.setText("انتخاب ساعت انجام سفارش");
            }
        }).setPositiveButton("ثبت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isDelay) is_delayed = true;
                updateNewOptions();
                if (text != null) {
                    text.setText("در ساعت: " + hour(delay_time[0]) + ":" + min(delay_time[1]));
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        DialogUtil.show(dialog, context);
    }

    /**
     * Two wheels with a colon between them and flexible spaces on both sides. The hour wheel
     * covers 0–23 for the delay picker and 0–4 otherwise; the minute wheel's indices 0–3 show 15,
     * 30, 45 and 00.
     */
    private View createPickerView(final boolean isDelay) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        Picker hour_picker = new Picker(context);
        hour_picker.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        hour_picker.setMinValue(0);
        if (isDelay) hour_picker.setMaxValue(23);
        else hour_picker.setMaxValue(4);
        hour_picker.setEnabled(true);
        hour_picker.setDisplayedValues(createStringArray(isDelay));

        Picker min_picker = new Picker(context);
        min_picker.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        min_picker.setMinValue(0);
        min_picker.setMaxValue(3);
        min_picker.setEnabled(true);
        min_picker.setDisplayedValues(new String[]{"15", "30", "45", "00"});

        TextView separator = new TextView(context);
        LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(-2, -2);
        par.gravity = Gravity.CENTER_VERTICAL;
        par.setMargins(margin * 3, 0, margin * 3, margin);
        separator.setLayoutParams(par);
        separator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
        separator.setTextColor(Color.GRAY);
        separator.setSingleLine();
        separator.setText(":");

        // Only a wheel change writes delay_time, and only for the delay picker. Confirming without
        // moving a wheel keeps the earlier values, or on first use the ones shown below.
        hour_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (isDelay) delay_time[0] = newVal;
            }
        });
        min_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (isDelay) delay_time[1] = newVal;
            }
        });
        // On the delay picker's first use, the wheels start at hour index 0 and minute index 3
        // (00); later uses restore the last chosen indices.
        if (isDelay) {
            if (delay_time[1] < 0) delay_time[1] = 3;
            if (delay_time[0] < 0) delay_time[0] = 0;
            min_picker.setValue(delay_time[1]);
            hour_picker.setValue(delay_time[0]);
        }
        // Blocking descendant focus keeps the wheels' inner edit fields from taking focus and
        // raising the keyboard.
        min_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hour_picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        layout.addView(spaceH());
        layout.addView(hour_picker);
        layout.addView(separator);
        layout.addView(min_picker);
        layout.addView(spaceH());
        return layout;
    }

    /**
     * No zero padding: 9 gives "9".
     */
    private String hour(int i) {
        return "" + i;
    }

    /**
     * Maps a minute-wheel index 0–3 to the same labels the wheel displays; the index must stay in
     * that range.
     */
    private String min(int i) {
        return new String[]{"15", "30", "45", "00"}[i];
    }

    /**
     * Produces "00" to "23" (24 entries) for the delay wheel, or "00" to "04" (5 entries)
     * otherwise; the count has to match the wheel's value range.
     */
    private String[] createStringArray(boolean isDelay) {
        ArrayList<String> list = new ArrayList<>();
        if (isDelay)
            for (int i = 0; i < 24; i++) {
                if (i < 10) list.add("0" + i);
                else list.add("" + i);
            }
        else for (int i = 0; i < 5; i++) {
            list.add("0" + i);
        }
        String[] stockArr = new String[list.size()];
        stockArr = list.toArray(stockArr);
        return stockArr;
    }

    /**
     * Opens the bottom dialog bar, or closes the open one.
     * Returns true when another kind of dialog was open and should be reopened after it closes.
     */
    private boolean show(boolean isVoucher) {
        boolean result = false;
        View dialogView = all.findViewById(SHOW_DIALOG);
        if (dialogView != null) {
            closeDialog(all.findViewById(LEFT_ID));
            if (dialogView.getTag() != null && dialogView.getTag() instanceof Boolean) {
                Boolean isVouchered = (Boolean) dialogView.getTag();
                // True exactly when the open bar's kind differs from the requested one. For
                // example, an open delay bar and a voucher tap give true; the same kind gives
                // false and only closes it.
                if (!(!isVouchered && !isVoucher) && !(isVouchered && isVoucher))
                    result = true;
            } else result = true;
        } else {
            // A new bar slides up from dialog_size below over 400 ms and is anchored above the
            // options box. Its tag records whether it is the voucher bar, for the next show call.
            RelativeLayout layout = new RelativeLayout(context) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    TranslateAnimation animation = new TranslateAnimation(0, 0, dialog_size, 0);
                    animation.setRepeatCount(0);
                    animation.setDuration(400);
                    startAnimation(animation);
                }
            };
            layout.setId(SHOW_DIALOG);
            layout.setTag(isVoucher);
            if (Build.VERSION.SDK_INT >= 21)
                layout.setElevation(2f);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, dialog_size);
            params.addRule(ABOVE, OPTION_BOX);
            layout.setLayoutParams(params);
            layout.setBackgroundResource(R.color.white);
            layout.addView(bt(ALIGN_PARENT_LEFT, isVoucher));
            layout.addView(bt(ALIGN_PARENT_RIGHT, isVoucher));
            layout.addView(between(isVoucher));
            all.addView(layout);
        }
        return result;
    }

    /**
     * Middle part between the left and right buttons. The voucher bar holds the submit button and
     * an input field whose text grows from 12 sp to 18 sp once it has any characters; the delay
     * bar holds only the time button.
     */
    private View between(boolean isVoucher) {
        LinearLayout layout = new LinearLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(LEFT_OF, RIGHT_ID);
        params.addRule(RIGHT_OF, LEFT_ID);
        layout.setLayoutParams(params);
        if (isVoucher) {
            layout.addView(save(isVoucher));
            final AppCompatEditText editText = new AppCompatEditText(context);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -1);
            p.leftMargin = margin;
            p.rightMargin = margin;
            p.gravity = Gravity.CENTER_VERTICAL;
            editText.setLayoutParams(p);
            editText.setId(VOL_TEXT_ID);
            editText.setEllipsize(TextUtils.TruncateAt.END);
            editText.setHintTextColor(Color.GRAY);
            editText.setTextColor(Color.DKGRAY);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            editText.setSingleLine();
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            editText.setGravity(Gravity.CENTER);
            ViewUtil.set(editText, context);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0)
                        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    else editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                }
            });
            editText.setHint("کد تخفیف را وارد کنید");
            editText.setPadding(0, 0, 0, 0);
            layout.addView(editText);
        } else {
            layout.addView(save(isVoucher));
        }
        return layout;
    }

    /**
     * Button with id SAVE_ID, which sendRequest hands to the progress view. In voucher mode it is
     * a square submit that reads the bar's field from `all`. In delay mode it fills the width,
     * shows the chosen time or a prompt, and opens the delay picker with itself as the label to
     * update.
     */
    private View save(final boolean isVoucher) {
        final Text text = new Text(context);
        text.setId(SAVE_ID);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTextColor(context.getResources().getColor(AppmodeUtil.getColor1()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dialog_size);
        if (isVoucher) {
            text.setText("ثبت");
            params.width = dialog_size;
        } else {
            if (is_delayed)
                text.setText("در ساعت: " + hour(delay_time[0]) + ":" + min(delay_time[1]));
            else text.setText("انتخاب ساعت انجام سفارش");
            params.weight = 1;
        }
        params.gravity = Gravity.CENTER_VERTICAL;
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        ViewUtil.setBackground(text, context);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVoucher) {
                    AppCompatEditText text = all.findViewById(VOL_TEXT_ID);
                    if (text != null)
                        sendRequest(text.getText().toString());
                } else {
                    launchPicker(true, text);
                }
            }
        });
        text.setPadding(margin, 0, margin, 0);
        return text;
    }

    /**
     * Square button at the given side: the right one shows the bar's icon only, the left one shows
     * a down arrow and closes the bar.
     */
    private View bt(final int rule, boolean isVoucher) {
        AppButton button = new AppButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dialog_size, dialog_size);
        params.addRule(rule);
        button.setLayoutParams(params);
        if (rule == ALIGN_PARENT_RIGHT) {
            button.setId(RIGHT_ID);
            if (isVoucher)
                button.setResource(R.mipmap.ic_percentage);
            else button.setResource(R.mipmap.delay_off);
        } else {
            button.setId(LEFT_ID);
            button.setResource(R.drawable.ic_keyboard_arrow_down_black_48dp);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog(v);
                }
            });
        }
        return button;
    }

    /**
     * Expects the bar's left button; its parent is the bar that slides down by dialog_size over
     * 400 ms.
     */
    private void closeDialog(final View v) {
        // the tag marks a close animation already in progress
        if (v != null && v.getTag() == null) {
            v.setTag("");

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dialog_size);
            animation.setRepeatCount(0);
            animation.setDuration(400);
            ((View) v.getParent()).startAnimation(animation);

            // The bar is removed only after the 400 ms slide finishes, and clearing the tag lets a
            // later close run again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    all.removeView(((View) v.getParent()));
                    v.setTag(null);
                }
            }, 400);
        }
    }

    /**
     * Fetches prices for ride_0 with an optional voucher code and rebuilds or refreshes the price
     * views. When progressView does not exist yet, it re-checks every 100 ms and stops if the
     * activity closes or the panel leaves the specification step. Nothing happens without ride_0.
     */
    public void sendRequest(final String voucher_code) {
        if (context.model.getRide_0() != null) {
            if (progressView == null) {
                // wait until the progress view has been created after the first layout
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressView != null) {
                            sendRequest(voucher_code);
                        } else if (!context.isClosed && context.initRequest.position == InitPanel.SELECT_SPECIFICATION)
                            handler.postDelayed(this, 100);
                    }
                }, 100);
            } else {
                progressView.setInterface(new ProgressView.RetryInterface() {
                    @Override
                    public void onRetry() {
                        sendRequest(voucher_code);
                    }
                });
                // Only a voucher submission frames the progress view around the voucher row,
                // submit bar and save button; the null call after removing a destination shows
                // plain progress.
                if (voucher_code != null && progressView != null) {
                    changeProgressSize();
                    progressView.setFramed();
                    progressView.setViews(voucher, finalizer, all.findViewById(SAVE_ID));
                }
                progressView.showProgress(13);
                new Rest(context).getCost(voucher_code, UserInstance.getUser(context), MultipleUtil.getModel(context), new RestInterface() {
                    @Override
                    public void onResponse(String response) {
                        // Responses that arrive after the activity closed or the step changed are
                        // ignored, as in the two other callbacks.
                        if (!context.isClosed && context.initRequest.position == InitPanel.SELECT_SPECIFICATION) {
                            CostModel costModel = new Gson().fromJson(response, CostModel.class);
                            // Gson returns null for an empty body; that is shown with the same
                            // progress state as the error callback.
                            if (costModel == null)
                                progressView.showProgress(12);
                            else {
                                final ServiceModel[] services = costModel.getServiceModel();
                                discounts = new PriceModel[services.length];
                                costs = new PriceModel[services.length];
                                final VehicleModel vehiclearray[] = new VehicleModel[services.length];
                                for (int i = 0; i < services.length; i++) {
                                    // Each service becomes a page model whose icon URL is BASE_URL
                                    // followed by the service's icon path; costs and discounts
                                    // keep the same index as the pages.
                                    vehiclearray[i] = new VehicleModel(services[i].getName(), services[i].getEnable(), services[i].getDescription(), Attributes.BASE_URL + services[i].getIcon());
                                    costs[i] = services[i].getPrice();
                                    discounts[i] = services[i].getDiscount();
                                }
                                context.price_is_added = true;
                                context.model.getRide_0().setVoucher_code(voucher_code);
                                context.model.setCustomer_pricing(costModel.getCustomer_pricing());
                                // A response that builds a new pager starts from the first
                                // service, so an empty service list throws here. Later responses
                                // keep the selected service.
                                if (all.findViewById(OPTION_BOX) == null) selectedservice = 0;
                                context.model.getRide_0().setService_type(services[selectedservice].getName_en());
                                vehicleEnabled = services[selectedservice].getEnable();
                                user_credit = costModel.getUser_credit();
                                default_cost = costModel.getPrices_list();
                                discount_cost = costModel.getDiscounts_list();
                                cost_model = costModel;
                                // The price views are built once, and later responses only
                                // reprice. The submit bar is added first, then the pager, then the
                                // options box, so later views draw above earlier ones. removeItem
                                // deletes the options box, so the next response builds everything
                                // again.
                                if (all.findViewById(OPTION_BOX) == null) {
                                    all.addView(finalizeShipment());
                                    pager = vehicles(vehiclearray);
                                    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                        @Override
                                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                            // Fires during scrolling with the left visible page,
                                            // so the service switches as soon as the position
                                            // changes. The ride first receives current_cost of the
                                            // previous service as its price; manageCost then
                                            // recomputes and shows the new one.
                                            if (position != selectedservice) {
                                                selectedservice = position;
                                                context.model.getRide_0().setService_type(services[position].getName_en());
                                                context.model.getRide_0().setService_price(String.valueOf(current_cost));
                                                vehicleEnabled = services[position].getEnable();
                                                manageCost();
                                                Log.d("Pager Adapter", "Position: " + String.valueOf(position));
                                            }
                                        }

                                        @Override
                                        public void onPageSelected(int position) {
                                        }

                                        @Override
                                        public void onPageScrollStateChanged(int state) {
                                        }
                                    });
                                    all.addView(pager);
                                    all.addView(options(costModel, default_cost, discount_cost));
                                } else manageCost();

                                context.initRequest.update(InitPanel.SELECT_SPECIFICATION);
                                infoBar.setVisibility(View.VISIBLE);
                                setInfoBar();
                                // Warning codes are parsed as integers. When one of the three
                                // listed codes appears, its message stays on the progress view,
                                // which becomes clickable, and the progress is not hidden; with
                                // several matches, the last one's text remains.
                                int warning_code = 0;
                                if (costModel.getWarning_messages() != null)
                                    for (CostModel.WarningModel warningModel : costModel.getWarning_messages()) {
                                        int code = Integer.parseInt(warningModel.getWarning_code());
                                        if (code == 465 || code == 563 || code == 457) {
                                            warning_code = code;
                                            progressView.setText(warningModel.getWarning_msg());
                                            progressView.setClickable(true);
                                        }
                                    }
                                if (warning_code == 0) progressView.hideProgress();

                                // After a voucher submission with the bottom bar still open, the
                                // bar is closed.
                                if (voucher_code != null && all.findViewById(SHOW_DIALOG) != null)
                                    closeDialog(all.findViewById(LEFT_ID));
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                        if (!context.isClosed && context.initRequest.position == InitPanel.SELECT_SPECIFICATION) {
                            progressView.showProgress(12);
                            ErrorUtil.classify(error, context.progressView);
                        }
                    }

                    @Override
                    public void onInternet() {
                        if (!context.isClosed && context.initRequest.position == InitPanel.SELECT_SPECIFICATION)
                            progressView.showProgress(14);
                    }
                });
            }
        }
    }

    /**
     * Both move one page from selectedservice, which onPageScrolled then updates; they need the
     * pager built by the first cost response.
     */
    public void swipeLeft() {
        pager.setCurrentItem(selectedservice - 1, true);
    }

    public void swipeRight() {
        pager.setCurrentItem(selectedservice + 1, true);
    }

    /**
     * Asks before deleting a destination. After removal the add button reappears when fewer than
     * two destinations remain.
     */
    public void remove(final DetailModel ride, final RelativeLayout view, final LinearLayout layout, final View line) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("این مقصد را حذف میکنید؟")
                .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("بلی", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                removeItem(ride, view, line, layout);
                if (btn != null) {
                    if (context.destination_counter >= 2)
                        btn.setVisibility(View.INVISIBLE);
                    else btn.setVisibility(View.VISIBLE);
                }
            }
        }).setCancelable(true);
        AlertDialog dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * Removes the ride from the model, refills the data and re-marks the map, then hides the info
     * bar and removes the row and its divider. Removing the options box and submit bar makes the
     * following sendRequest(null) rebuild them, with the service index reset to 0.
     */
    private void removeItem(DetailModel ride, RelativeLayout view, View line, LinearLayout layout) {
        MultipleUtil.remove(ride, context);
        MultipleUtil.fillData(context);
        context.mapHelper.markMap(InitPanel.SELECT_SPECIFICATION);
        infoBar.setVisibility(View.GONE);
        layout.removeView(line);
        layout.removeView(view);
        View options = all.findViewById(OPTION_BOX);
        if (options != null) all.removeView(options);
        View money = all.findViewById(FINALIZE);
        if (money != null) all.removeView(money);
        setInfoBar();
        sendRequest(null);
    }
}
