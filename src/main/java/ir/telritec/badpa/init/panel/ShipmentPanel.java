/*
 * Builds and refreshes the shipment-tracking screen of a RequestActivity. The screen is a root
 * RelativeLayout with an address card and a status line at the top, and bottom views (driver
 * panel, payment bar, signature and rating view, floating action cards) that are added or removed
 * as the running ride's status changes. The ShipmentUpdateInterface methods drive it: onUpdate
 * runs checkViews, updateRating, checkSender, setText, setDistance, trackIt and setStatuses in
 * turn. Each of these finds its views by fixed IDs, so repeated passes replace views instead of
 * stacking copies. Shared state lives in context.model's ride_0, MultipleUtil's running ride, and
 * the fields rating, isSignature and order_location. getView must run before any update method,
 * because several of them use the root view without a null check.
 */
package ir.telritec.badpa.init.panel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.adaptor.SignatureAdaptor;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.LocationInstance;
import ir.telritec.badpa.instance.RateInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.CallCenterModel;
import ir.telritec.badpa.model.UpdateModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.rest.ETADistance;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.CallUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements InitPanel.ShipmentUpdateInterface, so onUpdate, onUpdateMap, onLocation and onCancel
 * are its entry points after getView has built the root. Most methods read and write the shared
 * order held in context.model, and only a few keep their own state in this object.
 */
public class ShipmentPanel implements InitPanel.ShipmentUpdateInterface {

    /**
     * Fixed IDs set with setId and later looked up through all.findViewById. They let each update
     * pass tell whether a view is already attached before adding or removing it. Changing one
     * value must keep it distinct from the others, or a lookup can return the wrong view.
     */
    private static final int LOGO_ID = 84298400;
    private static final int SIGNA_BUTTON_ID = 848148289;
    private static final int SENDER_LAYOUT = 81878444;
    private static final int REQUEST_LAYOUT = 52478744;
    private static final int SIGNA_ID = 848148288;
    private static final int DETAIL_ID = 15154582;
    private static final int FUNCTION_ID = 848148278;
    private static final int FUNCTION_BUTTON_ID = 848140078;
    /**
     * Public because the address rows built by item() carry this ID on their title text, and
     * title() also anchors against LOGO_ID and STATUS_ID inside the same row.
     */
    public static final int TEXT_ID = 5158415;

    private static final int STATUS_ID = 9999663;
    private static final int CARD_VIEW_ID = 8424777;
    private static final int RIDER_ID = 747784817;
    /**
     * DRIVER, CALL_CENTER and CALL_DRIVER serve twice: as the mode argument of functions() and
     * text(), and as the view IDs of the three cells in the rider panel.
     */
    private static final int DRIVER = 8748777;
    private static final int CALL_CENTER = 8748775;
    private static final int CALL_DRIVER = 8748776;
    /**
     * Delay in milliseconds (5 × 1000 = 5000) between re-posts of the tracking runnable in
     * startTracking.
     */
    private static final long GPS_RIDE_UPDATE_TIME = 5 * 1000;
    private static final int RATING_ID = 9824874;
    /**
     * Rows of the multi-destination address card, read by setStatuses, which treats index 0 as the
     * origin row. Nothing in this class adds to the list, so it stays empty unless outside code
     * fills it.
     */
    public ArrayList<RelativeLayout> listOfBars = new ArrayList<>();
    private RequestActivity context;
    /**
     * True while the signature and rating view owns the bottom of the screen. rider() reads it to
     * decide the panel's starting visibility, and checkViews and switchResid keep it in step with
     * what is shown.
     */
    private boolean isSignature;
    private int toolbar_size;
    private int rate_size;
    private Text text;
    private float[] dimen;
    /**
     * Star count picked on screen by changeRate. Integer.MIN_VALUE means the user has not tapped a
     * star yet, which switchResid tests with rating < 0 before it calls sendRating.
     */
    private int rating = Integer.MIN_VALUE;
    private ProgressView progressView;
    /**
     * Rider panel last built by rider(). It is kept so that switchResid and checkViews can hide or
     * show it without a lookup, and it stays null until checkViews first adds the panel.
     */
    private LinearLayout rider;
    private int rider_size;
    private int progress_size;
    /**
     * Root layout returned by getView. Every add and remove in this class goes through it, so it
     * must exist before onUpdate runs.
     */
    private RelativeLayout all;
    /**
     * Last rating shown by updateRating. It starts at 0.0f, so a first reading of 0 leaves the
     * rating text untouched.
     */
    private float current_rating;
    /**
     * Latest rider position from onUpdateMap. setDistance reads it to pick the title text, and
     * while it is null the title shows the default status label.
     */
    private UpdateModel.OrderLocation order_location;
    private int cell_size;
    private int plate_size;
    private int line;
    private int logo_size;
    private int margin;
    private int status_size;

    public ShipmentPanel(RequestActivity context, float[] dimen, int margin) {
        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
        progress_size = ViewUtil.toPx(90, context) + margin / 2;
        cell_size = ViewUtil.toPx(85, context);
        plate_size = ViewUtil.toPx(35, context);
        line = ViewUtil.toPx(1, context);
        // Height of the rider panel: the cell row, the 1-unit divider and the plate row stacked
        // together. newReq and senderView add it to their bottom margins so the floating cards
        // clear the panel.
        rider_size = cell_size + plate_size + line;
        status_size = ViewUtil.toPx(40, context);
        this.toolbar_size = ViewUtil.toPx(40, context);
        this.function_size = ViewUtil.toPx(50, context);
        this.rate_size = ViewUtil.toPx(60, context);
        // Writes into the shared InitRequest object. Its shipment_size becomes three times that
        // object's own toolbar_size, not this class's toolbar_size field.
        this.context.initRequest.shipment_size = context.initRequest.toolbar_size * 3;
    }

    /**
     * Creates a new root each time it is called and replaces the all field, so any view state held
     * in the old root is lost. The column added here holds only the address card and the status
     * card. Every other view is added later by the update passes.
     */
    public View getView() {
        all = new RelativeLayout(context);
        all.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The ProgressView is given the root, so its progress and retry UI appears inside this
        // screen. cancelRequest, getNextOrder and sendCashToCredit all reuse this one instance.
        progressView = new ProgressView(context, all, dimen, progress_size);
        LinearLayout layout = new LinearLayout(context);
        // setElevation exists only from API 21 on, so older devices skip the shadow. The same
        // guard appears wherever elevation is set.
        if (Build.VERSION.SDK_INT >= 21)
            layout.setElevation(1);
        layout.setId(CARD_VIEW_ID);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layout.setLayoutParams(p);
        // Order matters: the address card comes first and the status card below it, inside the
        // top-aligned vertical column whose ID detail() anchors against.
        layout.addView(topCard());
        layout.addView(status());
        all.addView(layout);
        return all;
    }

    /**
     * Shows the two floating cards while the running ride is still active, meaning its status is
     * not cancelled, packet_delivered or delivered. It removes them once the ride ends or is
     * missing. findViewById checks keep repeated calls from adding duplicates.
     */
    private void checkSender() {
        DetailModel running_ride = MultipleUtil.getRunningRide(context);
        if ((running_ride != null)
                && (running_ride.getStatus() != null)
                && (!running_ride.getStatus().equals("cancelled"))
                && (!running_ride.getStatus().equals("packet_delivered"))
                && (!running_ride.getStatus().equals("delivered"))) {
            // The card for notifying the receiver is added only for single-ride orders. The
            // new-order card is added in both modes.
            if ((all.findViewById(SENDER_LAYOUT) == null) && (!MultipleUtil.isMultiple(context)))
                all.addView(senderView());
            if (all.findViewById(REQUEST_LAYOUT) == null)
                all.addView(newReq());
        } else {
            if (all.findViewById(SENDER_LAYOUT) != null)
                all.removeView(all.findViewById(SENDER_LAYOUT));
            if (all.findViewById(REQUEST_LAYOUT) != null)
                all.removeView(all.findViewById(REQUEST_LAYOUT));
        }
    }

    /**
     * Builds the bottom-left card that starts a new order through newRequest. Its bottom margin of
     * rider_size + function_size + margin places it just above both the rider panel and the
     * function bar.
     */
    private View newReq() {
        CardView cardView = new CardView(context);
        cardView.setId(REQUEST_LAYOUT);
        cardView.setCardElevation(4f);
        cardView.setRadius(0);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, status_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Example: rider_size 363, function_size 150 and margin 30 give a bottom margin of 543, so
        // the card sits 30 above the top of the rider panel.
        p.setMargins(margin, 0, 0, rider_size + function_size + margin);
        cardView.setLayoutParams(p);
        Text textView = new Text(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pp.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(pp);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.DKGRAY);
        textView.setText("ثبت سفارش جدید");
        ViewUtil.setBackground(textView, context);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newRequest();
            }
        });
        cardView.addView(textView);
        textView.setPadding(margin, 0, margin, 0);
        return cardView;
    }

    /**
     * Hands control back to the activity through reOpen. Nothing in this class changes when it
     * does so.
     */
    private void newRequest() {
        context.reOpen();
    }

    /**
     * Mirror of newReq on the right side. Tapping it opens showDialogBox to text the receiver. The
     * local size value is computed but nothing in the method reads it.
     */
    private View senderView() {
        int size = ViewUtil.toPx(20, context);
        CardView cardView = new CardView(context);
        cardView.setId(SENDER_LAYOUT);
        cardView.setCardElevation(4f);
        cardView.setRadius(0);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, status_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.setMargins(0, 0, margin, rider_size + function_size + margin);
        cardView.setLayoutParams(p);
        Text textView = new Text(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        pp.gravity = Gravity.CENTER_VERTICAL;
        textView.setLayoutParams(pp);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.DKGRAY);
        textView.setText("اطلاع رسانی به گیرنده");
        ViewUtil.setBackground(textView, context);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogBox();
            }
        });
        cardView.addView(textView);
        textView.setPadding(margin, 0, margin, 0);
        return cardView;
    }

    /**
     * Asks for the receiver's phone number and sends the SMS. The EditText writes every edit
     * straight into ride_0, so the number is kept even if the dialog is dismissed without sending.
     */
    private void showDialogBox() {
        RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        int space = ViewUtil.toPx(20, context);

        p.topMargin = space;
        p.bottomMargin = space;
        p.leftMargin = space / 2;
        p.rightMargin = space / 2;
        final AppCompatEditText editText = new AppCompatEditText(context);
        ViewUtil.set(editText, context);
        editText.setLayoutParams(p);
        editText.setSingleLine(true);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editText.setTextColor(Color.DKGRAY);
        // Input is limited to 20 characters of numeric keyboard input. The length filter does not
        // check that the text is a valid phone number.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        editText.setHint("وارد کردن شماره تلفن گیرنده");
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Pre-fills the field only when ride_0 already has a non-empty receiver number, so that a
        // second opening shows the earlier entry.
        if (context.model.getRide_0().getReceiver_cellphone() != null && context.model.getRide_0().getReceiver_cellphone().length() > 0)
            editText.setText(context.model.getRide_0().getReceiver_cellphone());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // An empty field stores null, not an empty string, so a receiver-number check for null
            // treats a cleared field the same as one never filled.
            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0) {
                    context.model.getRide_0().setReceiver_cellphone(editable.toString());
                } else {
                    context.model.getRide_0().setReceiver_cellphone(null);
                }
            }
        });
        layout.addView(editText);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("شما میتوانید گیرنده را از فرستادن این مرسوله مطلع کنید").setView(layout).setTitle("خبررسانی به گیرنده").setIcon(AppmodeUtil.getICLauncher());
        AlertDialog dialog = builder.create();
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Uses the negative slot for the send action and the neutral slot for going back. The text
        // is stored again right before sendSms so that the SMS uses exactly what is in the field.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "خبر بده", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                context.model.getRide_0().setReceiver_cellphone(editText.getText().toString());
                sendSms();
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // DialogUtil.show displays the dialog before the message view is looked up, because
        // android.R.id.message can be found only after the dialog has been shown and its content
        // created.
        DialogUtil.show(dialog, context);

        // Only shrinks the message font. Any failure is caught and logged, so the dialog stays up
        // with the default size.
        try {
            TextView msg = dialog.findViewById(android.R.id.message);
            if (msg != null) {
                msg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.5f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the device's messaging app with a ready-made body, not a silent send. The wording
     * depends on AppmodeUtil.getAppmode(), and both variants end with the driver's cellphone from
     * ride_0.
     */
    private void sendSms() {
        String msg;
        if (AppmodeUtil.getAppmode().equals("gobaba")) {
            msg = "سلام یک بسته برای شما با گوبابا ارسال کردم\nشماره گوبابا : " + context.model.getRide_0().getDriver_cellphone();
        } else {
            msg = "سلام یک بسته برای شما با پستمن ارسال کردم\nشماره پیک : " + context.model.getRide_0().getDriver_cellphone();
        }
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The sms: URI carries the receiver number from ride_0. If that number is null the URI
        // ends in the text "null", which showDialogBox avoids by storing the field text just
        // before this call.
        sendIntent.setData(Uri.parse("sms:" + context.model.getRide_0().getReceiver_cellphone()));
        sendIntent.putExtra("sms_body", msg);
        context.startActivity(sendIntent);

    }

    /**
     * Opens ChargeActivity. FLAG_ACTIVITY_REORDER_TO_FRONT brings an instance already in the task
     * to the front instead of stacking a second one.
     */
    private void showDialog() {
        Intent intent = new Intent(context, ChargeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Builds the bottom-aligned green payment bar. increase selects the "increase credit" text and
     * click action in setButtonText, while false gives a label with no action. checkViews decides
     * which variant to show.
     */
    private View function(boolean increase) {
        int button_size = ViewUtil.toPx(50, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setId(FUNCTION_ID);
        // Elevation 40 keeps the bar above the rider panel's content. The signature bar uses 41,
        // so where both share the bottom slot the signature bar draws on top.
        if (Build.VERSION.SDK_INT >= 21)
            layout.setElevation(40f);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                button_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);
        layout.setBackgroundResource(R.color.green);
        Text button = new Text(context);
        button.setId(FUNCTION_BUTTON_ID);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(pp);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setGravity(Gravity.CENTER);
        button.setSingleLine();
        // Text and click listener come from setButtonText, so the same logic also relabels the bar
        // after sendCashToCredit succeeds.
        setButtonText(increase, button);
        ViewUtil.setBackground(button, context);
        layout.addView(button);
        return layout;
    }

    /**
     * Builds the bottom bar shown once the parcel is delivered. Its button toggles the signature
     * and rating view through switchResid, starting in the closed state.
     */
    private View signature() {
        int button_size = ViewUtil.toPx(50, context);
        LinearLayout layout = new LinearLayout(context);
        layout.setId(SIGNA_ID);
        // One step above the function bar's elevation 40. Both bars are bottom-aligned and 50
        // units tall, so this one covers the other on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21)
            layout.setElevation(41f);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                button_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.setLayoutParams(p);
        layout.setBackgroundResource(AppmodeUtil.getColor1());
        Text button = new Text(context);
        button.setId(SIGNA_BUTTON_ID);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(pp);
        ViewUtil.setBackground(button, context);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setSingleLine();
        button.setText("مشاهده امضاء");
        button.setGravity(Gravity.CENTER);
        // The button object itself goes to switchResid, which uses the button's tag as the open or
        // closed flag for the detail view.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchResid(button);
            }
        });
        layout.addView(button);
        return layout;
    }

    /**
     * Height of the bottom function bar, set in the constructor. detail(), newReq and senderView
     * use it as a bottom offset so their views stop above the bar.
     */
    private int function_size;

    /**
     * Toggles the detail view. A null tag means closed, so the first tap opens it and the next tap
     * closes it. Closing also submits the picked rating, or shows a toast when neither a local
     * pick nor a saved rating exists.
     */
    private void switchResid(Text button) {
        // Any non-null tag marks the open state. Only null versus non-null matters, not the string
        // stored.
        if (button.getTag() == null) {
            button.setTag("Something");
            if (all.findViewById(DETAIL_ID) == null)
                all.addView(detail());
            isSignature = true;
            if (rider != null)
                rider.setVisibility(View.GONE);
            // If ride_0 already has a saved rating the button only offers to close. Otherwise it
            // asks the user to confirm the signature and submit a rating.
            if (context.model.getRide_0().getRating() > 0)
                button.setText("بستن منو");
            else
                button.setText("تایید امضاء و ثبت امتیاز");
        } else {
            // rating < 0 means no star was tapped (still MIN_VALUE), and a saved rating of 0 or
            // less means none was stored. Only when both hold is nothing sent. sendRating itself
            // also skips the request once a saved rating exists.
            if ((rating < 0) && (context.model.getRide_0().getRating() <= 0)) {
                Toast.makeText(context, "امتیازی ثبت نشد", Toast.LENGTH_SHORT).show();
            } else {
                sendRating();
            }
            button.setTag(null);
            isSignature = false;
            if (all.findViewById(DETAIL_ID) != null)
                all.removeView(all.findViewById(DETAIL_ID));
            if (rider != null)
                rider.setVisibility(View.VISIBLE);
            button.setText("مشاهده امضاء");
        }
    }

    /**
     * Builds the grey status card under the address card and keeps its text view in the text
     * field, which setText fills on each update. The settings icon view is built but hidden.
     */
    private View status() {
        int size = ViewUtil.toPx(20, context);
        CardView cardView = new CardView(context);
        cardView.setCardElevation(4f);
        cardView.setRadius(0);
        cardView.setCardBackgroundColor(context.getResources().getColor(R.color.fade));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, status_size);
        p.setMargins(margin, 0, margin, ViewUtil.toPx(2, context));
        cardView.setLayoutParams(p);

        View view = new View(context);
        FrameLayout.LayoutParams ppp = new FrameLayout.LayoutParams(size,
                size);
        ppp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        ppp.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(ppp);
        view.setBackgroundResource(R.mipmap.ic_action_settings_cell);
        view.setVisibility(View.GONE);
        // Assigned here and read by setText, so setText must not run before getView has built this
        // card.
        text = new Text(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        pp.gravity = Gravity.CENTER;
        text.setLayoutParams(pp);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        cardView.addView(view);
        cardView.addView(text);
        return cardView;
    }

    /**
     * Maps the running ride's status to the status line text. It returns without a change when
     * there is no running ride or its status is null, and an unknown status also leaves the
     * previous text in place.
     */
    private void setText() {
        DetailModel running_ride = MultipleUtil.getRunningRide(context);
        if ((running_ride == null) || (running_ride.getStatus() == null)) {
            return;
        }
        switch (running_ride.getStatus()) {
            case "assigned":
                // In multi-destination mode, when the running ride is not ride_0, an "assigned"
                // ride is shown as the driver being at destination N, with N taken from
                // getCounter. The "registered" case below does the same.
                if (MultipleUtil.isMultiple(context) && (!context.model.getRide_0().getTracking_code().equals(running_ride.getTracking_code()))) {
                    text.setText("پیک هم اکنون در مقصد" + getCounter() + " حضور دارد.");
                } else if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا برای مرسوله پیدا شده است.");
                else
                    text.setText("پیک برای مرسوله پیدا شده است.");
                break;
            case "delivered":
                text.setText("بسته به مقصد" + getCounter() + " تحویل داده شد.");
                break;
            case "pickedup":
                if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا بسته را از مبدا تحویل گرفته است.");
                else
                    text.setText("پیک بسته را از مبدا تحویل گرفته است.");
                break;
            case "cancelled":
                text.setText("درخواست لغو شده است.");
                break;
            case "reviewed":
                text.setText("بسته در حال بازبینی است.");
                break;
            case "arrived_sender":
                if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا هم اکنون در مبدأ حضور دارد.");
                else
                    text.setText("پیک هم اکنون در مبدأ حضور دارد.");
                break;
            case "not_found_receiver":
                if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا هم اکنون در مقصد حضور دارد ولی گیرنده در مقصد حضور ندارد!");
                else
                    text.setText("پیک هم اکنون در مقصد حضور دارد ولی گیرنده در مقصد حضور ندارد!");
                break;
            case "not_found_sender":
                if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا هم اکنون در مبدأ حضور دارد ولی فرستنده در محل حضور ندارد!");
                else
                    text.setText("پیک هم اکنون در مبدأ حضور دارد ولی فرستنده در محل حضور ندارد!");
                break;
            case "notfound":
                if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا برای این درخواست پیدا نشده است.");
                else
                    text.setText("پیک برای این درخواست پیدا نشده است.");
                break;
            case "arrived_receiver":
                text.setText("پیک هم اکنون در مقصد" + getCounter() + " حضور دارد.");
                break;
            case "registered":
                if (MultipleUtil.isMultiple(context) && (!context.model.getRide_0().getTracking_code().equals(running_ride.getTracking_code()))) {
                    text.setText("پیک هم اکنون در مقصد" + getCounter() + " حضور دارد.");
                } else
                    text.setText("درخواست شما در سیستم ثبت شده است.");
                break;
            case "packet_delivered":
                if (AppmodeUtil.getAppmode().equals("gobaba"))
                    text.setText("گوبابا در حال بازگشت به مبدأ میباشد");
                else
                    text.setText("پیک در حال بازگشت به مبدأ میباشد");
                break;
        }
    }

    /**
     * Returns the destination number as text in multi-destination mode and an empty string
     * otherwise, so the single-ride messages read without a number. For example, ride number 2
     * gives "2".
     */
    private String getCounter() {
        return (MultipleUtil.isMultiple(context)) ? String.valueOf(MultipleUtil.getRideNumber(context.model)) : "";
    }

    /**
     * Builds the card for the multi-destination address list, filled by
     * MultipleUtil.createAddress, which receives this panel. In single-ride mode the card stays in
     * the layout but is flattened and invisible.
     */
    private View topCard() {
        CardView cardView = new CardView(context);
        cardView.setCardElevation(6f);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin clears the activity toolbar, minus InitRequest's demargin, so the card
        // tucks under the toolbar edge by that amount.
        p.setMargins(margin, context.initRequest.toolbar_size - context.initRequest.demargin, margin, ViewUtil.toPx(2, context));
        // A height of 1 plus INVISIBLE keeps the card in the column while it takes almost no
        // space. The status card below then sits right under the toolbar.
        if (!MultipleUtil.isMultiple(context)) {
            p.height = 1;
            cardView.setVisibility(View.INVISIBLE);
        }
        cardView.setLayoutParams(p);
        cardView.setRadius(0);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        MultipleUtil.createAddress(this, layout, context);
        cardView.addView(layout);
        return cardView;
    }

    /**
     * Writes a short status into each row of listOfBars in multi-destination mode. Row 0 is always
     * the origin. Rows before the current ride number show as delivered, rows after it as planned,
     * and the row equal to it shows the running ride's status. Example: ride number 2 with rows 0
     * to 3 gives origin, delivered, current status, planned.
     */
    private void setStatuses() {
        if (MultipleUtil.isMultiple(context)) {
            for (RelativeLayout layout : listOfBars) {
                Text textView = layout.findViewById(STATUS_ID);
                int index = listOfBars.indexOf(layout);
                if (index == 0) {
                    textView.setTextColor(Color.MAGENTA);
                    textView.setText("مبدأ");
                } else {
                    // The ride number is read once per row. It is compared against the row's list
                    // index, so row indexes line up with ride numbers only if the rows were added
                    // in ride order.
                    int ride_index = Integer.valueOf(MultipleUtil.getRideNumber(context.model));
                    if (ride_index < index) {
                        textView.setText("برنامه ریزی شده");
                    } else if (ride_index > index) {
                        textView.setText("تحویل شده");
                    } else {
                        DetailModel detailModel = MultipleUtil.getRunningRide(context);
                        String status = "";
                        // Statuses not listed here, such as cancelled or a null running ride,
                        // leave the current row with an empty label.
                        if (detailModel != null && detailModel.getStatus() != null)
                            switch (detailModel.getStatus()) {
                                case "assigned":
                                    status = "در حال انجام";
                                    break;
                                case "registered":
                                    status = "در مقصد";
                                    break;
                                case "delivered":
                                    status = "تحویل شده";
                                    break;
                                case "pickedup":
                                    status = "بسته گرفته شد";
                                    break;
                                case "arrived_sender":
                                    status = "در مبدأ";
                                    break;
                                case "arrived_receiver":
                                    status = "در مقصد";
                                    break;
                                case "packet_delivered":
                                    status = "بازگشت به مبدأ";
                                    break;
                            }
                        textView.setText(status);
                    }
                }
            }
        }
    }

    /**
     * A 1-unit grey divider with side margins of three margins each. It is public so that code
     * building the address card can place it between rows.
     */
    public View separator() {
        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1, context));
        p.leftMargin = margin * 3;
        p.rightMargin = margin * 3;
        view.setLayoutParams(p);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Builds one address row: logo on the right, status label on the left, and the address text
     * between them. isPrime true shows the receiver address and false the sender address.
     */
    public View item(boolean isPrime) {
        RelativeLayout toolbar = new RelativeLayout(context);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        toolbar.setMinimumHeight(toolbar_size);
        toolbar.addView(logo(isPrime));
        toolbar.addView(title(isPrime));
        toolbar.addView(statusTxt());
        return toolbar;
    }

    /**
     * The status label carries STATUS_ID so that setStatuses can find it inside each row. It is
     * WRAP_CONTENT, so an empty label takes no width and the address gets the space.
     */
    private View statusTxt() {
        Text textView = new Text(context);
        textView.setId(STATUS_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.setMargins(margin, 0, margin, 0);
        textView.setLayoutParams(p);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setSingleLine();
        textView.setTextColor(context.getResources().getColor(AppmodeUtil.getColor2Sidekick()));
        return textView;
    }

    /**
     * Address text of a row, shown on a single line and cut with an ellipsis. A null address falls
     * back to a fixed "address unknown" label for the sender or the receiver.
     */
    private View title(boolean isPrime) {
        int side = ViewUtil.toPx(5, context);
        int small = ViewUtil.toPx(2, context);
        Text textView = new Text(context);
        textView.setId(TEXT_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        // The LEFT_OF and RIGHT_OF rules refer to sibling IDs in the same RelativeLayout, so the
        // logo and status views must share the row with this text for the address to be boxed
        // between them.
        p.addRule(RelativeLayout.LEFT_OF, LOGO_ID);
        p.addRule(RelativeLayout.RIGHT_OF, STATUS_ID);
        p.setMargins(side, small, side, small);
        textView.setLayoutParams(p);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Color.DKGRAY);
        // Only null addresses are replaced. An empty address string is shown as is, leaving the
        // row blank.
        if (!isPrime) {
            textView.setText("آدرس مبدأ مشخص نیست");
            if (context.model.getRide_0().getSender_geo().getAddress() != null)
                textView.setText(context.model.getRide_0().getSender_geo().getAddress());
        } else {
            textView.setText("آدرس مقصد مشخص نیست");
            if (context.model.getRide_0().getReceiver_geo().getAddress() != null)
                textView.setText(context.model.getRide_0().getReceiver_geo().getAddress());
        }
        return textView;
    }

    /**
     * Builds the row icon as a view with a background drawable, sized from toolbar_size. The width
     * is one eighth of it, and the height keeps a 545:400 ratio. For example, toolbar_size 120
     * gives width 15 and height (int)(545 × 15 / 400) = 20.
     */
    private View logo(boolean isPrime) {
        int logo_margin = ViewUtil.toPx(5, context);
        View button = new View(context);
        button.setId(LOGO_ID);
        int width = (int) (1f * toolbar_size / 8f);
        int height = (int) (1f * 545f * width / 400f);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                width,
                height);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.rightMargin = logo_margin;
        button.setLayoutParams(p);
        button.setClickable(false);
        button.setFocusable(false);
        if (isPrime) {
            button.setBackgroundResource(AppmodeUtil.getDestinationResource());
        } else
            button.setBackgroundResource(AppmodeUtil.getSourceResource());
        // INVISIBLE rather than GONE, so the icon still takes its space and the address keeps its
        // gap from the right edge.
        button.setVisibility(View.INVISIBLE);
        return button;
    }

    /**
     * A white panel of three cells, a 1px line and the plate row, so its height is cell_size + line +
     * plate_size = rider_size. Its bottom margin lifts it above the 50dp function bar. It starts hidden
     * while the signature view is showing.
     */
    private View rider() {
        // This local value equals the function_size field, since both come from the same toPx
        // call. It sets the bottom margin that lifts the panel above the function bar.
        int function_size = ViewUtil.toPx(50, context);
        rider = new LinearLayout(context);
        rider.setId(RIDER_ID);
        rider.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, rider_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.bottomMargin = function_size;
        rider.setLayoutParams(p);
        rider.setBackgroundResource(R.color.white);
        if (Build.VERSION.SDK_INT >= 21)
            rider.setElevation(40f);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cell_size));
        box.addView(functions(CALL_CENTER));
        box.addView(functions(CALL_DRIVER));
        box.addView(functions(DRIVER));
        // The visibility set here comes from isSignature as it stood before the current pass.
        // checkViews sets the panel's visibility again right after adding it.
        if (isSignature)
            rider.setVisibility(View.GONE);
        else
            rider.setVisibility(View.VISIBLE);
        rider.addView(box);
        rider.addView(line());
        rider.addView(pelak());
        return rider;
    }

    private View line() {
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, line));
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    private View pelak() {
        Text textView = new Text(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, plate_size);
        textView.setLayoutParams(params);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setSingleLine();
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        textView.setText(context.model.getRide_0().getPlate());
        textView.setPadding(margin * 2, 0, margin * 2, 0);
        return textView;
    }

    /**
     * Each cell is a third of dimen[0] wide and cell_size tall, and its icon is half the smaller of
     * the two. For example, dimen[0] = 1080 and cell_size = 255 give width 360, size 255 and logo_size
     * 127. logo_size is a field, set here before text(mode) reads it for the label's top margin.
     * The CALL_CENTER cell opens the payment dialog, the CALL_DRIVER cell dials, and the DRIVER
     * cell has no action.
     */
    private View functions(final int mode) {
        int height = cell_size;
        int width = (int) (dimen[0] / 3 * 1);
        int size = (width > height) ? height : width;
        logo_size = size / 2;
        final RelativeLayout layout = new RelativeLayout(context);
        layout.setId(mode);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
        layout.setLayoutParams(p);
        ViewUtil.setBackground(layout, context);
        // Only the DRIVER cell shows the driver's round photo and rating badge. The other two
        // cells show an icon drawable, chosen by mode, in the same top-centred spot.
        if (mode == DRIVER) {
            layout.addView(face(logo_size));
            layout.addView(rating());
        } else {
            View button = new View(context);
            if (mode == CALL_CENTER) {
                button.setBackgroundResource(R.mipmap.etebar);
            } else
                button.setBackgroundResource(R.mipmap.call_button);
            RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(
                    logo_size, logo_size);
            pp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            pp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pp.topMargin = margin;
            button.setLayoutParams(pp);
            layout.addView(button);
        }
        // The label is added last. Its top margin, logo_size + margin, places its text below the
        // icon, so it must run after logo_size is set above.
        layout.addView(text(mode));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mode == CALL_DRIVER)
                    callDriver();
                else if (mode == CALL_CENTER) {
                    showPayment();
                }

            }
        });

        return layout;
    }

    /**
     * Creates the hidden-by-default text for the driver's average rating, pinned to the top-right
     * of the driver cell. updateRating finds it by RATING_ID and fills it. The margins are
     * dimen[0]/30 and rider_size/30; for example, 1080 gives a right margin of 36.
     */
    private View rating() {
        Text textView = new Text(context);
        textView.setId(RATING_ID);

        if (Build.VERSION.SDK_INT >= 21)
            textView.setElevation(5f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.rightMargin = (int) (1f * dimen[0] / 30f);
        params.topMargin = (int) (1f * rider_size / 30f);
        textView.setLayoutParams(params);
        textView.setSingleLine();
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        return textView;
    }

    /**
     * The number is cached in BackUpActivity.CALL_CENTER_PHONE after the first fetch and reused
     * afterwards. A response that arrives after the activity closes is ignored.
     */
    private void callCenter() {
        if (BackUpActivity.CALL_CENTER_PHONE != null) {
            call(BackUpActivity.CALL_CENTER_PHONE);
        } else {
            new Rest(context).getCallCenter(new UserModel(), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    if (!context.isClosed) {
                        // The response is parsed with Gson into CallCenterModel, and the phone
                        // number is stored in a static field on BackUpActivity, so every later
                        // call reuses it.
                        CallCenterModel callCenterModel = new Gson().fromJson(response, CallCenterModel.class);
                        BackUpActivity.CALL_CENTER_PHONE = callCenterModel.getCENTER_PHONE();
                        call(BackUpActivity.CALL_CENTER_PHONE);
                    }

                }

                @Override
                public void onError(String error) {
                    // Errors go to ErrorUtil with the shared progressView. Unlike the other
                    // requests, this one does not check isClosed first.
                    ErrorUtil.classify(error, progressView);
                }

                @Override
                public void onInternet() {

                }
            });
        }

    }

    /**
     * A null number is skipped quietly. Any other value is passed to CallUtil.call, which receives
     * the activity as its context.
     */
    private void call(String response) {
        if (response != null)
            CallUtil.call(context, response);
    }

    /**
     * Dials the driver only when ride_0 has a driver cellphone. Otherwise the tap does nothing.
     */
    private void callDriver() {
        if (context.model.getRide_0().getDriver_cellphone() != null) {
            CallUtil.call(context, context.model.getRide_0().getDriver_cellphone());
        }
    }

    /**
     * Builds the label under each cell's icon. The CALL_CENTER cell reads as payment, CALL_DRIVER
     * as calling the driver, and any other mode as the driver's name, with a placeholder when the
     * name is null or empty. The label gets the same ID as its parent cell.
     */
    private View text(final int mode) {
        Text textView = new Text(context);
        textView.setId(mode);
        textView.setTextColor(Color.DKGRAY);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setSingleLine();
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // logo_size is the field last written by functions(), so the label must be created in the
        // same functions() call that set it.
        p.topMargin = logo_size + (margin);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        switch (mode) {
            case CALL_CENTER:
                textView.setText("پرداخت");
                break;
            case CALL_DRIVER:
                textView.setText("تماس با پیک");
                break;
            default:
                if ((context.model.getRide_0().getDriver_name() == null) || (context.model.getRide_0().getDriver_name().equals("")))
                    textView.setText("نام پیک");
                else
                    textView.setText(context.model.getRide_0().getDriver_name());
        }
        textView.setLayoutParams(p);
        return textView;
    }

    /**
     * Round driver photo of the given size, top-centred in the cell. setDriverImage chooses
     * between the built-in image and a network load.
     */
    private View face(int size) {
        CircleImageView imageView = new CircleImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                size,
                size);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.topMargin = margin;
        imageView.setLayoutParams(p);
        setDriverImage(imageView);
        return imageView;
    }

    /**
     * Loads the driver photo by appending an extension to ride_0's photo link and trying the next
     * one on failure: .jpeg, then .jpg, then .png, then the app-mode placeholder. For example, a
     * link ending in /photo tries /photo.jpeg first.
     */
    private void setImage(String type, final CircleImageView imageView) {
        try {
            // Picasso shows the placeholder while loading and as its error image, so a failed
            // attempt shows the placeholder until the next extension is tried.
            String url = context.model.getRide_0().getDriver_photo_link() + type;
            Picasso.with(context)
                    .load(url)
                    .placeholder(AppmodeUtil.getRiderLocation())
                    .error(AppmodeUtil.getRiderLocation())
                    .fit()
                    .centerCrop()
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // The error callback runs the same chain as the catch block below. Any
                            // other type value ends the chain with no further attempt.
                            switch (type) {
                                case ".jpeg":
                                    setImage(".jpg", imageView);
                                    break;
                                case ".jpg":
                                    setImage(".png", imageView);
                                    break;
                                case ".png":
                                    imageView.setImageResource(AppmodeUtil.getRiderLocation());
                                    break;
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // Covers errors thrown while building the Picasso request itself, as opposed to load
            // failures reported through the callback. It moves on to the next extension the same
            // way.
            switch (type) {
                case ".jpeg":
                    setImage(".jpg", imageView);
                    break;
                case ".jpg":
                    setImage(".png", imageView);
                    break;
                case ".png":
                    imageView.setImageResource(AppmodeUtil.getRiderLocation());
                    break;
            }
        }
    }

    /**
     * Starts polling for the rider location unless the running ride is already delivered or
     * cancelled. It registers the order broadcast receiver, then posts a runnable at once that
     * repeats every GPS_RIDE_UPDATE_TIME until the ride ends or the activity closes.
     */
    public void startTracking() {
        final DetailModel ride = MultipleUtil.getRunningRide(context);
        if ((ride != null) && (ride.getStatus() != null) && ((ride.getStatus().equals("delivered")) || (ride.getStatus().equals("cancelled")))) {
            return;
        }
        setBroad();
        final Handler handler = new Handler();
        try {
            // The first run happens right away, with a delay of 0. Each run then re-posts itself
            // with the same Handler, so one repeating chain is started per call.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!context.isClosed) {
                        trackIt();
                        // The ride object is captured once at the start. When its status reaches
                        // cancelled or delivered, or when no running ride existed, the chain stops
                        // and asks InitPanel to refresh the shipment screen once instead of
                        // posting again.
                        if ((ride != null) && (ride.getStatus() != null) && (!ride.getStatus().equals("cancelled")) && (!ride.getStatus().equals("delivered")))
                            handler.postDelayed(this, GPS_RIDE_UPDATE_TIME);
                        else
                            context.initRequest.update(InitPanel.SHIPMENT_SCREEN);
                    }
                }
            }, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the signature and rating view when the signature button exists and is still closed
     * (null tag). Calling it when the view is already open does nothing.
     */
    private void showRating() {
        Text button = all.findViewById(SIGNA_BUTTON_ID);
        if (button != null && button.getTag() == null)
            switchResid(button);
    }

    /**
     * Subscribes to location updates only once. The activity flag isNotInitiate is set to true on
     * the first call, and later calls see it set and skip the subscription.
     */
    private void trackIt() {
        if (!context.isNotInitiate) {
            context.isNotInitiate = true;
            context.subscribeLocation();
        }
    }

    /**
     * Registers the activity's receiver for MessagingService.ACTION_ORDER broadcasts on the local
     * broadcast manager. It runs on each startTracking call.
     */
    private void setBroad() {
        LocalBroadcastManager.getInstance(context).registerReceiver(context.receiver, new IntentFilter(MessagingService.ACTION_ORDER));
    }

    /**
     * Sends the cancel request for the order's tracking code and finishes the activity on success.
     * The retry handler points back at this method, so a retry from ProgressView repeats the whole
     * request.
     */
    private void cancelRequest() {
        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                cancelRequest();
            }
        });

        // Hands ProgressView the first child of the activity's left toolbar button. If that button
        // or child is not available the exception is logged and the request still goes out.
        try {
            progressView.setViews(context.initRequest.leftButton.getChildAt(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressView.showProgress(13);
        new Rest(context).cancelRide(UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(String response) {
                // Callbacks may arrive after the activity has closed, so each one checks isClosed
                // before touching views or calling finish.
                if (!context.isClosed) {
                    progressView.hideProgress();
                    context.finish();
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
                if (!context.isClosed)
                    progressView.showProgress(14);
            }
        }, context.model.getTracking_code());
    }

    /**
     * Picks the toolbar title. It shows the plain status label when there is no rider position yet
     * or in multi-destination mode, an "updating" label when both coordinates add up to 0, and
     * otherwise starts the travel-time lookup through getTime.
     */
    private void setDistance() {
        // This if has no braces, so its condition guards the whole if-else chain below. Nothing
        // changes unless the title view, ride_0 and its status are all present.
        if ((context.initRequest.title != null) && (context.model.getRide_0() != null) && (context.model.getRide_0().getStatus() != null))

            if (order_location == null)
                context.initRequest.title.setText("وضعیت مرسوله");
            else if ((order_location.getLat() + order_location.getLng()) == 0f)
                context.initRequest.title.setText("در حال بروزرسانی ...");
            else if (!MultipleUtil.isMultiple(context)) {
                getTime(order_location, context.initRequest.title);
            } else {
                context.initRequest.title.setText("وضعیت مرسوله");
            }
    }


    /**
     * Shows the travel time from the rider to the next stop. The stop is the sender for "assigned"
     * and the receiver for "pickedup". Any other status gets the plain status title at once, and
     * in the lookup branch the title changes only when ETADistance calls back.
     */
    private void getTime(UpdateModel.OrderLocation order_location, final Text title) {
        final LatLng rider = new LatLng(order_location.getLat(), order_location.getLng());
        LatLng end_point = null;
        // This switch and getMode's switch cover the same two statuses, so end_point is null
        // exactly when getMode() returns null.
        switch (context.model.getRide_0().getStatus()) {
            case "assigned":
                end_point = new LatLng(Double.valueOf(context.model.getRide_0().getSender_lat()), Double.valueOf(context.model.getRide_0().getSender_lng()));
                break;
            case "pickedup":
                end_point = new LatLng(Double.valueOf(context.model.getRide_0().getReceiver_lat()), Double.valueOf(context.model.getRide_0().getReceiver_lng()));
                break;
        }
        String str = null;
        if (end_point == null) {
            str = "وضعیت مرسوله";
        } else if (getMode() == null) {
            str = "وضعیت مرسوله";
        } else {
            final LatLng finalEnd_point = end_point;
            // Sends the rider and end points, in that order, to ETADistance. On success the result
            // string replaces the title, provided the title view passed in is not null.
            ETADistance.getDistance(context, new LatLng[]{rider, end_point}, new ETADistance.CallBack() {
                @Override
                public void onResult(String result) {
                    SpannableString data = new SpannableString(result);
                    if (title != null)
                        title.setText(data);
                }

                @Override
                public void onError() {
                    // On failure the same request is sent again, with the same two points and the
                    // same callback object.
                    ETADistance.getDistance(context, new LatLng[]{rider, finalEnd_point}, this);
                }
            });
        }
        if (str != null) {
            SpannableString data = new SpannableString(str);
            title.setText(data);
        }
    }

    /**
     * Returns a short "to origin" or "to destination" phrase for "assigned" and "pickedup", and
     * null for every other status. The pickedup phrase names the current destination in
     * multi-destination mode.
     */
    private String getMode() {
        String str = null;
        switch (context.model.getRide_0().getStatus()) {
            case "assigned":
                str = "تا مبدأ";
                break;
            case "pickedup":
                str = (MultipleUtil.isMultiple(context)) ? "تا مقصد فعلی" : "تا مقصد";
                break;
        }
        return str;
    }

    /**
     * Lets the user cancel only while ride_0 is registered, assigned or arrived_sender. It asks
     * for confirmation before cancelRequest runs, and in any other status it shows a notice with
     * only a back button. A null status returns with no dialog.
     */
    @Override
    public void onCancel() {
        if (context.model.getRide_0().getStatus() == null)
            return;
        // The check uses ride_0's status, not MultipleUtil's running ride, so in multi-destination
        // mode the first ride decides whether cancelling is offered.
        boolean isCancellable = (context.model.getRide_0().getStatus().equals("registered") || (context.model.getRide_0().getStatus().equals("assigned")) || (context.model.getRide_0().getStatus().equals("arrived_sender")));
        if (isCancellable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true).setTitle("لغو درخواست").setMessage("آیا مطمئن هستید؟").setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    cancelRequest();
                }
            }).setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            DialogUtil.show(dialog, context);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true).setTitle("توجه").setMessage("در این مرحله نمیتوانید سفارش خود را لغو کنید.").setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            DialogUtil.show(dialog, context);
        }

    }

    /**
     * Handles a new rider position. It moves the map marker, stores the position for setDistance,
     * refreshes the title, and saves the coordinates in LocationInstance under ride_0's tracking
     * code. A null model, or a latitude or longitude of exactly 0, is ignored.
     */
    @Override
    public void onUpdateMap(LocationModel model) {
        if ((model != null) && (model.getLat() != 0) && (model.getLng() != 0)) {
            context.mapHelper.updateRiderLocation(model);
            // OrderLocation is an inner class of UpdateModel, so a throwaway UpdateModel instance
            // is created to host it.
            order_location = (new UpdateModel()).new OrderLocation(model.getLat(), model.getLng());
            setDistance();
            // The cached pair is what onLocation falls back to when it is called with a null
            // value, so a later call can restore the last known position.
            LocationInstance.getInstance().add(context.model.getRide_0().getTracking_code(), new Double[]{model.getLat(), model.getLng()});
        }

    }

    /**
     * Main refresh path. It first asks InitPanel to update the shipment screen, then in
     * multi-destination mode may move on to the next order. Otherwise it re-runs each view pass in
     * a fixed order: checkViews first, because updateRating and showRating rely on the views it
     * adds.
     */
    @Override
    public void onUpdate() {
        context.initRequest.update(InitPanel.SHIPMENT_SCREEN);
        // When the order being watched is delivered and is not the last stop, getNextOrder fetches
        // the next ride, and its response calls onUpdate again. The return skips this pass so that
        // stale views are not rebuilt first.
        if (MultipleUtil.isMultiple(context) && (context.order_id != null)) {
            DetailModel current = MultipleUtil.getRide(context, context.order_id);
            if ((current != null)
                    && (!MultipleUtil.isLast(context, current))
                    && (current.getStatus() != null)
                    && (current.getStatus().equals("delivered"))) {
                getNextOrder();
                return;
            }
        }
        checkViews();
        updateRating();
        checkSender();
        setText();
        setDistance();
        trackIt();
        setStatuses();
    }

    /**
     * Fetches the next order for ride_0's tracking code under a blocking progress dialog. On
     * success it replaces ride_0 and runs onUpdate again. Retry re-enters this method.
     */
    private void getNextOrder() {
        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                getNextOrder();
            }
        });
        // Making the progress view uncancelable stops the user from dismissing it while ride_0 is
        // being swapped. The response handler turns this off again.
        progressView.setMakeUnCancelable(true);
        progressView.showProgress(13);
        progressView.showProgressDialog();
        new Rest(context).getOrder(UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(String response) {
                progressView.hideProgress();
                progressView.hideProgressDialog();
                progressView.setMakeUnCancelable(false);
                // Clearing order_id before onUpdate runs stops the multi-destination branch in
                // onUpdate from firing again for the same order, which would otherwise fetch in a
                // loop.
                context.order_id = null;
                DetailModel detailModel = new Gson().fromJson(response, DetailModel.class);
                context.model.setRide_0(detailModel);
                onUpdate();
            }

            @Override
            public void onError(String error) {
                if (!context.isClosed) {
                    progressView.hideProgressDialog();
                    progressView.showProgress(12);
                    ErrorUtil.classify(error, progressView);
                }
            }

            @Override
            public void onInternet() {
                if (!context.isClosed) {
                    progressView.hideProgressDialog();
                    progressView.showProgress(14);
                }
            }
        }, context.model.getRide_0().getTracking_code());
    }

    /**
     * Reads the stored rating for the order's tracking code and redraws the badge only when the
     * value changed. 0 hides the badge. Other values are rounded to one decimal place, shown after
     * a star, with whole numbers printed without ".0".
     */
    private void updateRating() {
        float new_rating = RateInstance.getRating(context.model.getTracking_code(), context);
        if (current_rating != new_rating) {
            current_rating = new_rating;
            Text textView = all.findViewById(RATING_ID);
            if (textView != null) {
                if (current_rating == 0)
                    textView.setVisibility(View.INVISIBLE);
                else {
                    textView.setVisibility(View.VISIBLE);
                    // BigDecimal of the float, rounded half-even to one decimal place. For
                    // example, 4.25 becomes 4.2, giving the text "★ 4.2".
                    BigDecimal decimal = new BigDecimal(current_rating);
                    decimal = decimal.setScale(1, BigDecimal.ROUND_HALF_EVEN);
                    String str = "\u2605 " + decimal.floatValue();
                    // Example: 4.0 first becomes "★ 4.0", which contains ".0", so it is rebuilt as
                    // "★ 4" followed by two spaces using intValue.
                    if (str.contains(".0"))
                        str = "\u2605 " + decimal.intValue() + "  ";
                    SpannableString data = new SpannableString(str);
                    // Both spans cover indices 0 up to just past the star, which is only the star
                    // character, so the number keeps the view's own color and 14-unit size while
                    // the star gets the yellow color and 20 units.
                    data.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.yellow_star)), 0, str.indexOf("\u2605") + 1, 0);
                    data.setSpan(new AbsoluteSizeSpan(20, true), 0, str.indexOf("\u2605") + 1, 0);
                    textView.setText(data);
                }
            }
        }
    }

    /**
     * Rebuilds the bottom views from the running ride's status: the payment bar, the rider panel,
     * and the signature bar with its detail view. The payment bar is removed first, so each pass
     * builds it again from the current payer and payment method.
     */
    private void checkViews() {
        if (all != null) {
            boolean isAdded = false;
            DetailModel ride = MultipleUtil.getRunningRide(context);
            if (all.findViewById(FUNCTION_ID) != null)
                all.removeView(all.findViewById(FUNCTION_ID));
            if ((ride != null) && (ride.getStatus() != null) && (!ride.getStatus().equals("cancelled")) && (!ride.getStatus().equals("packet_delivered")) && (!ride.getStatus().equals("delivered"))) {
                // Branches on DataInstance.whoAmI for this tracking code. The SENDER role and
                // every other role get different rules for when the "increase credit" bar appears.
                if (DataInstance.getInstance().whoAmI(context.model.getTracking_code()) != DataInstance.SENDER) {
                    // && binds tighter than ||, so this reads as "receiver pays" or "not paid from
                    // credit". Either one alone shows the "increase credit" bar for a user whose
                    // role is not SENDER.
                    if (ride.getWho_pays() != null && ride.getWho_pays().equals("receiver") || (!context.initRequest.isPayedFromCredit())) {
                        if (all.findViewById(FUNCTION_ID) == null)
                            all.addView(function(true));
                        isAdded = true;
                    }
                } else if ((!"receiver".equals(ride.getWho_pays())) && (!context.initRequest.isPayedFromCredit())) {
                    if (all.findViewById(FUNCTION_ID) == null)
                        all.addView(function(true));
                    isAdded = true;
                } else if ("receiver".equals(ride.getWho_pays())) {
                    if (all.findViewById(FUNCTION_ID) == null)
                        all.addView(function(false));
                }
            } else if (all.findViewById(FUNCTION_ID) != null)
                all.removeView(all.findViewById(FUNCTION_ID));
            // When no "increase credit" bar was added and the fare is paid from credit, an
            // informational bar with no click action is shown instead, unless one is already there.
            if (!isAdded && (ride != null) && (ride.getStatus() != null) && (!ride.getStatus().equals("cancelled")) && (context.initRequest.isPayedFromCredit())
                    && all.findViewById(FUNCTION_ID) == null) {
                all.addView(function(false));
            }

            // The rider panel is added once for any ride that exists and is not cancelled. It is
            // removed only on a later pass that finds the panel present and the status
            // "delivered".
            if ((ride != null) && (ride.getStatus() != null) && (!ride.getStatus().equals("cancelled"))) {
                if (all.findViewById(RIDER_ID) == null)
                    all.addView(rider());
                else if (ride.getStatus().equals("delivered"))
                    if (all.findViewById(RIDER_ID) != null)
                        all.removeView(all.findViewById(RIDER_ID));
                // For delivered and packet_delivered rides the signature bar replaces the rider
                // panel. In every other status the bar is removed and the panel shown again, with
                // isSignature kept in step.
                if ((ride.getStatus() != null) && (ride.getStatus().equals("delivered") || (ride.getStatus().equals("packet_delivered")))) {
                    isSignature = true;
                    if (all.findViewById(SIGNA_ID) == null)
                        all.addView(signature());
                    if (rider != null)
                        rider.setVisibility(View.GONE);
                } else {
                    isSignature = false;
                    if (all.findViewById(SIGNA_ID) != null)
                        all.removeView(all.findViewById(SIGNA_ID));
                    if (rider != null)
                        rider.setVisibility(View.VISIBLE);
                }
            } else {
                if (all.findViewById(RIDER_ID) != null)
                    all.removeView(all.findViewById(RIDER_ID));
            }
            //set rating visibility here
            if ((ride != null) && (ride.getStatus() != null) && ((ride.getStatus().equals("delivered")) || ride.getStatus().equals("packet_delivered")))
                showRating();
        }
    }

    /**
     * Builds the signature and rating view that fills the space below the top column and above the
     * function bar. switchResid adds it and removes it.
     */
    private View detail() {
        LinearLayout box = new LinearLayout(context);
        box.setId(DETAIL_ID);
        box.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.bottomMargin = function_size;
        // The BELOW rule uses the top column's CARD_VIEW_ID, so this view starts under the status
        // card and does not cover the address and status cards.
        params.addRule(RelativeLayout.BELOW, CARD_VIEW_ID);
        box.setLayoutParams(params);
        box.setBackgroundResource(R.color.status_gray);
        if (Build.VERSION.SDK_INT >= 21)
            box.setElevation(5f);
        // Marking it clickable makes it consume touches, so taps on empty areas do not reach the
        // map or views beneath it.
        box.setClickable(true);
        box.addView(signatureBox());
        box.addView(rate());
        return box;
    }

    /**
     * Builds the rating row: the prompt and five stars on the left, with the driver photo added to
     * the right once the row has been measured. The star box takes at least three fifths of
     * dimen[0].
     */
    private View rate() {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));
        final LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        box.setLayoutParams(params);
        box.addView(textRate());
        box.addView(rateGate());
        box.setMinimumWidth((int) (3f * dimen[0] / 5f));
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        // The listener removes itself first, so the photo is added only once. It needs the box's
        // measured size: the photo gets the box height and the width left over beside it, dimen[0]
        // minus the box width.
        box.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                box.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = box.getHeight();
                int width = (int) (dimen[0] - box.getWidth());
                layout.addView(driver(width, height));
            }
        });

        layout.addView(box);
        return layout;
    }

    /**
     * Sizes the photo as a square of the smaller of width and height, capped at the toPx value for
     * 65. When width is the larger, the leftover is split into equal side margins. For example,
     * width 400 and height 150 give size 150 and margins of 125 each.
     */
    private View driver(int width, int height) {
        int margin = 0;
        int size = height;
        if (width > height) {
            size = height;
            margin = (int) (1f * (width - size) / 2f);
        } else
            size = width;
        // The cap is applied after the margin was computed from the uncapped size, so a capped
        // photo keeps the margins of the larger size.
        if (size > ViewUtil.toPx(65, context))
            size = ViewUtil.toPx(65, context);
        CircleImageView imageView = new CircleImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(margin, 0, margin, 0);
        imageView.setLayoutParams(params);
        imageView.setImageResource(AppmodeUtil.getRiderLocation());
        setDriverImage(imageView);
        return imageView;
    }

    /**
     * A null or empty photo link shows the app-mode placeholder image right away. Otherwise the
     * extension chain in setImage starts from .jpeg.
     */
    private void setDriverImage(CircleImageView imageView) {
        if ((context.model.getRide_0().getDriver_photo_link() == null) || context.model.getRide_0().getDriver_photo_link().equals(""))
            imageView.setImageResource(AppmodeUtil.getRiderLocation());
        else
            setImage(".jpeg", imageView);
    }

    /**
     * Five star cells for values 1 to 5, added in order. changeRate relies on this: child index i
     * stands for the value i + 1.
     */
    private View rateGate() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                rate_size);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(3 * margin, 0, margin, 0);
        layout.setLayoutParams(params);
        layout.addView(rate(1, layout));
        layout.addView(rate(2, layout));
        layout.addView(rate(3, layout));
        layout.addView(rate(4, layout));
        layout.addView(rate(5, layout));
        return layout;
    }

    /**
     * Each star cell is an eighth of dimen[0] wide (135 px at 1080), and the icon is the smaller
     * of that and cell_size, drawn at 110%. Stars up to the saved rating start filled. Once a rating
     * is saved, taps only show a toast.
     */
    private View rate(final int item, final LinearLayout layout) {
        int total = (int) (dimen[0] / 8f);
        RelativeLayout box = new RelativeLayout(context);
        box.setLayoutParams(new LinearLayout.LayoutParams(
                total,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int size = (total > cell_size) ? cell_size : total;
        View view = new View(context);
        view.setScaleX(1.1f);
        view.setScaleY(1.1f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
        // A saved rating of 0 leaves all stars empty. Otherwise stars up to that value are filled,
        // so a saved 3 fills stars 1, 2 and 3.
        if (context.model.getRide_0().getRating() == 0)
            view.setBackgroundResource(R.drawable.start_empty);
        else if (item <= context.model.getRide_0().getRating())
            view.setBackgroundResource(R.drawable.start_full);
        else
            view.setBackgroundResource(R.drawable.start_empty);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any non-zero saved rating, including a negative one, blocks re-rating and shows
                // a toast.
                if (context.model.getRide_0().getRating() != 0) {
                    Toast.makeText(context, "به این سفر امتیاز داده اید", Toast.LENGTH_SHORT).show();
                    return;
                }
                changeRate(layout, item);
            }
        });
        box.addView(view);
        return box;
    }

    /**
     * Fills the stars at index 0 to item − 1 and empties the rest, then records item as the
     * pending rating for switchResid. For example, item 3 fills the first three of five. Children
     * that are not RelativeLayouts are skipped.
     */
    private void changeRate(LinearLayout layout, int item) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if ((view == null) || (!(view instanceof RelativeLayout)))
                continue;
            if ((i + 1) <= item)
                ((RelativeLayout) view).getChildAt(0).setBackgroundResource(R.drawable.start_full);
            else
                ((RelativeLayout) view).getChildAt(0).setBackgroundResource(R.drawable.start_empty);
        }
        rating = item;
    }

    /**
     * Prompt above the stars. The wording depends on the app mode, and the left margin of three
     * margins matches rateGate's so the prompt and stars line up.
     */
    private View textRate() {
        Text textView = new Text(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        p.setMargins(3 * margin, margin / 2, margin, margin / 2);
        textView.setLayoutParams(p);
        textView.setSingleLine();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(Color.DKGRAY);
        textView.setGravity(Gravity.CENTER);
        if (AppmodeUtil.getAppmode().equals("gobaba"))
            textView.setText("به این گوبابا امتیاز دهید");
        else
            textView.setText("به این سرویس امتیاز دهید");
        return textView;
    }

    /**
     * Holds the signature pager. Its size is not known until layout, so the ViewPager and
     * SignatureAdaptor are created in a one-shot global layout listener once the box's width and
     * height can be read.
     */
    private View signatureBox() {
        final RelativeLayout layout = new RelativeLayout(context);
        // Weight 1 in the vertical detail box gives this view all the height the rating row leaves
        // free.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int width = layout.getWidth();
                int height = layout.getHeight();
                ViewPager pager = new ViewPager(context);
                pager.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                layout.addView(pager);
                // The adaptor gets the smaller of the box's width and height minus one margin,
                // plus every ride's tracking code. For example, width 1080 and height 900 with
                // margin 30 pass 870.
                if (height > width)
                    pager.setAdapter(new SignatureAdaptor(context, width - margin, createCodes(), dimen, margin, MultipleUtil.isMultiple(context)));
                else
                    pager.setAdapter(new SignatureAdaptor(context, height - margin, createCodes(), dimen, margin, MultipleUtil.isMultiple(context)));
            }
        });
        return layout;
    }

    /**
     * Collects the tracking code of each ride MultipleUtil.getAll returns, in that order. The
     * pager pages follow the same order.
     */
    private ArrayList<String> createCodes() {
        ArrayList<String> list = new ArrayList<>();
        for (DetailModel model : MultipleUtil.getAll(context)) {
            list.add(model.getTracking_code());
        }
        return list;
    }

    /**
     * True only when ride_0's payment method is exactly "credit". checkViews asks
     * context.initRequest.isPayedFromCredit() instead, which is a separate check.
     */
    private boolean isPayedFromCredit() {
        return (context.model.getRide_0().getPayment_method() != null) && (context.model.getRide_0().getPayment_method().equals("credit"));
    }

    /**
     * Formats the price with US-English grouping, so 12500 becomes "12,500". The value −1 is
     * treated as unknown and shown as a fixed label.
     */
    private String getCash(double cost) {
        return (cost != -1) ? NumberFormat.getInstance(new Locale("en", "US")).format(cost) : "نامشخص";
    }

    /**
     * Posts the pending star rating for the order's tracking code only when ride_0 has no saved
     * rating (0 or less). On success it stores the rating locally and sets isChanged. Errors and
     * offline replies are ignored.
     */
    private void sendRating() {
        if (context.model.getRide_0().getRating() <= 0)
            new Rest(context).sendRating(UserInstance.getUser(context), rating, context.model.getTracking_code(), new RestInterface() {
                @Override
                public void onResponse(String response) {
                    context.model.getRide_0().setRating(rating);
                    context.isChanged = true;
                    Toast.makeText(context, "امتیاز شما با موفقیت ثبت شد", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(String error) {

                }

                @Override
                public void onInternet() {

                }
            });
    }

    /**
     * Shows a summary of price, payment method and payer. When the fare is not on credit and a
     * payer is set, it also offers a second button: pay from credit if the balance covers the
     * price, or open the charge screen otherwise.
     */
    private void showPayment() {
        double user_balance = UserInstance.getUser(context).getBalance();
        double cost = MultipleUtil.getPrice(context.model);
        // Compares the user's balance with MultipleUtil's price for the whole model. For example,
        // a balance of 5000 against a cost of 12000 gives false.
        boolean hasEnoughCredit = user_balance >= cost;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("پرداخت " + getCash(cost) + " تومان, به شیوه " + getPayment() + " توسط " + getWhoPays() + " ثبت شده است." + getExtra(hasEnoughCredit)).setCancelable(true).setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // isHaveAccess is true only when a status exists and who_pays is "sender" or "receiver",
        // so a ride with no payer set gets the summary with only the back button.
        if (!isPayedFromCredit() && isHaveAccess()) {
            if (hasEnoughCredit) {
                builder.setPositiveButton("از اعتبار پرداخت میکنم", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        sendCashToCredit();
                    }
                });
            } else {
                builder.setPositiveButton("شارژ اعتبار", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Passes the missing amount to the charge screen. With a balance of 5000
                        // and a cost of 12000 that is 7000.
                        context.redirectToCharge(cost - user_balance);
                    }
                });
            }
        }
        AlertDialog dialog = builder.create();
        DialogUtil.show(dialog, context);
    }

    /**
     * Any payer other than exactly "receiver", null included, is shown as the sender.
     */
    private String getWhoPays() {
        return (context.model.getRide_0().getWho_pays() != null) && (context.model.getRide_0().getWho_pays().equals("receiver")) ? "گیرنده" : "فرستنده";
    }

    /**
     * Asks the server to move the fare to credit for ride_0's tracking code. On success it
     * switches ride_0 to credit with the sender as payer, sets isChanged, and relabels the payment
     * bar. Retry repeats the request.
     */
    private void sendCashToCredit() {

        progressView.setInterface(new ProgressView.RetryInterface() {
            @Override
            public void onRetry() {
                sendCashToCredit();
            }
        });
        progressView.showProgress(13);
        new Rest(context).cashToCredit(UserInstance.getUser(context), context.model.getRide_0().getTracking_code(), new RestInterface() {
            @Override
            public void onResponse(String response) {
                if (!context.isClosed) {
                    context.isChanged = true;
                    context.model.getRide_0().setPayment_method("credit");
                    context.model.getRide_0().setWho_pays("sender");
                    // Passing null makes setButtonText look up the current bar button by
                    // FUNCTION_BUTTON_ID. If the bar is not attached, the label is not changed.
                    setButtonText(false, null);
                    progressView.hideProgress();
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
                if (!context.isClosed)
                    progressView.showProgress(14);
            }
        });
    }

    /**
     * Adds a hint under the payment summary only when a payer is set and the fare is not on
     * credit. The hint says whether the balance is enough to pay from credit.
     */
    private String getExtra(boolean hasEnoughCredit) {
        return (isHaveAccess() && (!isPayedFromCredit())) ? hasEnoughCredit ? "\nشما اعتبار کافی برای پرداخت دارید، میتوانید با اعتبار خود هزینه این سرویس را پرداخت کنید" : "\nشما اعتبار کافی برای پرداخت ندارید، میتوانید با افزایش اعتبار خود هزینه این سرویس را پرداخت کنید" : "";
    }

    /**
     * True when ride_0 has a status and who_pays is either "sender" or "receiver". A null or
     * different payer value gives false.
     */
    private boolean isHaveAccess() {
        return (((context.model.getRide_0().getStatus() != null) && (context.model.getRide_0().getWho_pays() != null) && (context.model.getRide_0().getWho_pays().equals("sender"))) || ((context.model.getRide_0().getStatus() != null) && (context.model.getRide_0().getWho_pays() != null) && (context.model.getRide_0().getWho_pays().equals("receiver"))));
    }

    /**
     * Label for the payment method: the credit label when isPayedFromCredit holds, the cash label
     * otherwise.
     */
    private String getPayment() {
        return isPayedFromCredit() ? "اعتباری" : "نقدی";
    }

    /**
     * Labels the payment bar button. With increase false it shows either a receiver-pays notice or
     * the amount that will be taken from credit. With increase true it shows "increase credit" and
     * opens ChargeActivity on tap. A null button is looked up in the root.
     */
    private void setButtonText(boolean increase, Text button) {
        if (button == null) {
            button = all.findViewById(FUNCTION_BUTTON_ID);
        }
        if (button != null) {
            // This branch sets only text and adds no click listener, so a button built with
            // increase false does nothing when tapped.
            if (!increase) {


                if ((context.model.getRide_0().getWho_pays() != null) && (context.model.getRide_0().getWho_pays().equals("receiver")))
                    button.setText("پرداخت کرایه توسط گیرنده");
                else {
                    button.setText(getCash(MultipleUtil.getPrice(context.model)) + " تومان از اعتبار شما کسر خواهد شد.");
                }
            } else {
                button.setText("افزایش اعتبار");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDialog();
                    }
                });
            }
        }
    }

    /**
     * Places the rider on the map from a latitude/longitude string pair. With a null value it
     * falls back first to the pair cached by onUpdateMap, then to ride_0's driver coordinates, and
     * returns when either of those is exactly 0.
     */
    @Override
    public void onLocation(String[] value) {
        // The cached pair is used only when it has exactly two entries. Any other shape moves on
        // to the driver coordinates from the model.
        if (value == null) {
            Double[] data = LocationInstance.getInstance().get(context.model.getRide_0().getTracking_code());
            if ((data != null) && (data.length == 2)) {
                value = new String[]{String.valueOf(data[0]), String.valueOf(data[1])};
            } else {
                if ((context.model.getRide_0().getDriver_lat() == 0) || (context.model.getRide_0().getDriver_lng() == 0))
                    return;
                value = new String[]{String.valueOf(context.model.getRide_0().getDriver_lat()), String.valueOf(context.model.getRide_0().getDriver_lng())};
            }
        }

        // Double.valueOf throws NumberFormatException for text that is not a number. The parsed
        // pair goes through onUpdateMap, which again drops zero coordinates.
        Double lat = Double.valueOf(value[0]);
        Double lng = Double.valueOf(value[1]);
        if ((lat != null) && (lng != null)) {
            LocationModel model = new LocationModel();
            model.setLat(lat);
            model.setLng(lng);
            onUpdateMap(model);
        }
    }
}
