/*
 * Builds and drives the waiting screen for a ride request: a top card with origin and destination
 * rows, a centered status card whose text gains an animated dot suffix, and a bottom bar that
 * opens ChargeActivity when who pays and whether credit already paid allow it. getView must run
 * first, because it creates the text and cardView fields that setBroad, onLoad and onNotFound use
 * later. The ProgressView is created only after the top card's first layout pass, so cancelRequest
 * does nothing before then. The activity's model, its initRequest sizes and its isClosed flag are
 * read throughout, and a confirmed cancel sends a REST call whose result restarts or finishes the
 * activity.
 */
package ir.telritec.badpa.init.panel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.instance.DataInstance;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.notificationhandler.MessagingService;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class FindPanel implements InitPanel.FindInterface {
    private RequestActivity context;
    private RelativeLayout all;

    private ProgressView progressView;

    /**
     * toolbar_size is this panel's own row height (40dp converted to px) and is separate from
     * context.initRequest.toolbar_size; progress_size is set once, in the top card's layout
     * listener.
     */
    private int margin, progress_size, toolbar_size;

    private float dimen[];

    private Text text;

    private CardView cardView;

    /**
     * Dot suffix added to the status text; onLoad cycles it through one, two and three dots.
     */
    private String current=".";

    /**
     * Panel-local stop flag for the dot animation, set by onNotFound and onNext; the activity's
     * own isClosed also stops it.
     */
    private boolean isClosed;

    public static final int TEXT_ID= 55588003;
    /**
     * LOGO_ID anchors each address text through LEFT_OF, TRY_ID lets onNotFound add the retry
     * button only once, and PAY_ID lets cancelRequest find the pay text through the activity.
     */
    private static final int LOGO_ID= 84274001, TRY_ID=82400084,ID_DATA=82484844, PAY_ID=440033;

    public FindPanel(RequestActivity requestActivity, float[] dimen, int margin) {
        context = requestActivity;
        this.margin = margin;
        this.dimen = dimen;
        toolbar_size = ViewUtil.toPx(40, requestActivity);
        // Derived from the activity's toolbar size, not this panel's toolbar_size; for example
        // 100px gives a finding_size of 350.
        context.initRequest.finding_size= context.initRequest.toolbar_size*3.5f;
    }

    public View getView() {
        all = new RelativeLayout(context);
        all.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        l.setLayoutParams(p);
        l.addView(topCard());

        all.addView(l);
        all.addView(info());

        // With no payer recorded, the pay bar is never added.
        if (context.model.getRide_0().getWho_pays() == null) {
            return all;
        }

        // A sender sees the bar only when the receiver does not pay and credit has not paid;
        // anyone else sees it when the receiver pays or credit has not paid, so a receiver on a
        // receiver-paid ride sees it even after a credit payment.
        if (DataInstance.getInstance().whoAmI(context.model.getTracking_code())==DataInstance.SENDER) {
            if (!context.model.getRide_0().getWho_pays().equals("receiver")&& !context.initRequest.isPayedFromCredit()) {
                all.addView(function());
            }
        } else {
            if (context.model.getRide_0().getWho_pays().equals("receiver") || !context.initRequest.isPayedFromCredit()) {
                all.addView(function());
            }
        }

        return all;
    }

    private View tryAgain() {
        // The top margin is six times marginE, which puts the button below the status text, since
        // both are children of the same card frame.
        int marginE = (int) (margin * 1.5);
        Button b = new Button(context);
        b.setId(TRY_ID);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(marginE, marginE * 6, marginE, marginE);
        b.setLayoutParams(params);
        b.setText("تلاش مجدد");
        b.setTextColor(Color.DKGRAY);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        b.setSingleLine();
        ViewUtil.set(b, context);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a single ride can restart; a ride that MultipleUtil reports as multiple
                // just gets a toast.
                if(MultipleUtil.isMultiple(context.model)){
                    Toast.makeText(context,"تلاش مجدد مقدور نیست",Toast.LENGTH_SHORT).show();
                }else{
                    context.restart();
                }
            }
        });
        return b;
    }

    private View info() {
        int marginE = margin * 2;
        int marginD = (int) (margin * 2.5);

        cardView = new CardView(context);
        cardView.setId(ID_DATA);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(marginE, 0, marginE, 0);
        cardView.setLayoutParams(params);
        cardView.setCardElevation(24);
        cardView.setRadius(0);

        text = new Text(context);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(marginE, marginD, marginE, marginD);
        text.setLayoutParams(textParams);
        // The text size is one thirtieth of dimen[0], in pixels, so it scales with that dimension
        // rather than with font settings.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,dimen[0]/30);
        text.setSingleLine(false);
        text.setTextColor(Color.DKGRAY);


        String t;
        // The same message choice is repeated in onLoad, so both must change together or the text
        // will jump when the animation starts.
        if(AppmodeUtil.getAppmode().equals("gobaba")){
            t="در حال یافتن گوبابا، لطفا اندکی صبر کنید";
        }else{
            t="در حال یافتن پیک، لطفا اندکی صبر کنید";
        }

        text.setText(t);

        cardView.addView(text);
        return cardView;
    }

    private View topCard() {
        final CardView cardView = new CardView(context);
        cardView.setCardElevation(6);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is the activity toolbar height minus initRequest.demargin, which overlaps
        // the card with the toolbar by demargin.
        params.setMargins(margin, context.initRequest.toolbar_size-context.initRequest.demargin, margin, ViewUtil.toPx(2,context));
        cardView.setLayoutParams(params);
        cardView.setRadius(0);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.VERTICAL);
        MultipleUtil.createAddress(this,l,context);
        cardView.addView(l);

        // The card's height is known only after layout, so the ProgressView is sized and created
        // here.
        cardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //noinspection deprecation
                cardView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The listener removes itself, and the null check also stops a second ProgressView
                // from being created if it ever runs again.
                if(progressView==null){
                    // For example, a toolbar of 120, a card height of 200, a demargin of 20 and a
                    // margin of 16 give 120 + 200 - 20 - 8 = 292.
                    progress_size= (int) (context.initRequest.toolbar_size+cardView.getHeight()-context.initRequest.demargin - 1f*margin/2);
                    progressView = new ProgressView(context, all, dimen,progress_size);
                    setProgress();
                }
            }
        });

        return cardView;
    }

    /**
     * A 1dp light grey line, inset three margins from each side.
     */
    public View separator() {
        View view = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1, context));
        params.leftMargin = margin * 3;
        params.rightMargin = margin * 3;
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * One address row at least toolbar_size tall, with the icon at the right edge and the text to
     * its left; end picks the destination rather than the origin.
     */
    public View item(boolean end) {
        RelativeLayout toolbar = new RelativeLayout(context);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        toolbar.setMinimumHeight(toolbar_size);
        toolbar.addView(logo(end));
        toolbar.addView(title(end));
        return toolbar;
    }

    private View title(boolean end) {
        int m = ViewUtil.toPx(5, context);
        int mS = ViewUtil.toPx(2, context);
        Text t = new Text(context);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.addRule(RelativeLayout.LEFT_OF, LOGO_ID);
        lParams.setMargins(m, mS, m, mS);
        t.setLayoutParams(lParams);
        t.setId(TEXT_ID);
        t.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        t.setSingleLine(false);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setTextColor(Color.DKGRAY);
        // The fallback text stays unless both the geo object and its address are non-null.
        if (!end) {
            t.setText("آدرس مبدأ مشخص نیست");
            if (context.model.getRide_0().getSender_geo() != null && context.model.getRide_0().getSender_geo().getAddress() != null) {
                t.setText(context.model.getRide_0().getSender_geo().getAddress());
            }
        } else {
            t.setText("آدرس مقصد مشخص نیست");
            if (context.model.getRide_0().getReceiver_geo() != null && context.model.getRide_0().getReceiver_geo().getAddress() != null) {
                t.setText(context.model.getRide_0().getReceiver_geo().getAddress());
            }
        }
        return t;
    }

    private View logo(boolean endLogo) {
        int m = ViewUtil.toPx(5, context);
        @SuppressWarnings("deprecation") View b = new View(context);
        b.setId(LOGO_ID);
        // With toolbar_size at 80px, the width is 80 * 3 / 8 = 30 and the height is (int)(545 * 30
        // / 400f) = 40, which keeps the icon's 400:545 shape.
        int width = (int) (toolbar_size * 3 / 8f);
        int height = (int) (545 * width / 400f);
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(width, height);
        lParams.addRule(RelativeLayout.CENTER_VERTICAL);
        lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lParams.rightMargin = m;
        b.setLayoutParams(lParams);
        b.setClickable(false);
        b.setFocusable(false);
        int resource;
        if (endLogo) {
            resource = AppmodeUtil.getDestinationResource();
        } else {
            resource = AppmodeUtil.getSourceResource();
        }
        b.setBackgroundResource(resource);
        return b;
    }

    /**
     * A green bar 50dp tall pinned to the bottom of the root; elevation is set only on API 21 and
     * later, where setElevation exists.
     */
    private View function() {
        int w = ViewUtil.toPx(50, context);
        LinearLayout f = new LinearLayout(context);
        if (Build.VERSION.SDK_INT >= 21) {
            f.setElevation(40);
        }
        f.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, w);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        f.setLayoutParams(params);
        f.setBackgroundResource(R.color.green);

        Text b = new Text(context);
        b.setId(PAY_ID);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b.setLayoutParams(textParams);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        b.setText("افزایش اعتبار");
        b.setGravity(Gravity.CENTER);
        b.setClickable(true);
        ViewUtil.setBackground(b, context);

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
        f.addView(b);
        return f;
    }

    private void showDialog() {
        Intent intent = new Intent(context, ChargeActivity.class);
        // REORDER_TO_FRONT brings an already running ChargeActivity forward in the task instead of
        // stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public void setProgress() {
    }

    public void setBroad() {
        // Registers the activity's receiver for ACTION_ORDER broadcasts; nothing here unregisters
        // it.
        LocalBroadcastManager.getInstance(context).registerReceiver(context.receiver, new IntentFilter(MessagingService.ACTION_ORDER));

        // onLoad runs in both branches; in the notfound case onNotFound sets isClosed before the
        // first 300ms tick, so the dots never appear.
        if (context.model.getRide_0() != null && context.model.getRide_0().getStatus() != null && context.model.getRide_0().getStatus().equals("notfound")) {
            onLoad();
            onNotFound();
        } else {
            onLoad();
        }
    }

    @Override
    public void onCancel() {
        // With no status, cancelling does nothing at all.
        if (context.model.getRide_0().getStatus() == null) {
        } else if (DataInstance.getInstance().whoAmI(context.model.getTracking_code()) == DataInstance.RECEIVER) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setTitle("توجه")
                    .setMessage("گیرنده اجازه لغو مرسوله را ندارد. جهت لغو با فرستنده تماس بگیرید.")
                    .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            DialogUtil.show(alert,context);
        } else if (!context.model.getRide_0().getStatus().equals("registered") && !context.model.getRide_0().getStatus().equals("assigned")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setTitle("توجه")
                    .setMessage("در این مرحله نمیتوانید سفارش خود را لغو کنید.")
                    .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            DialogUtil.show(alert,context);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true)
                    .setTitle("لغو درخواست")
                    .setMessage("آیا مطمئن هستید؟")
                    .setPositiveButton("تایید", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            cancelRequest();
                        }
                    })
                    .setNegativeButton("بازگشت", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            DialogUtil.show(alert,context);
        }
    }

    private void cancelRequest() {
        // Does nothing until the top card's layout listener has created progressView.
        if (progressView != null) {
            // Retry runs the whole cancel again, including a new REST call.
            progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    cancelRequest();
                }
            });
            //noinspection ResourceType
            try {
                // Any exception from looking up these two views is printed, and the cancel request
                // is still sent.
                progressView.setViews(context.findViewById(PAY_ID), context.initRequest.leftButton.getChildAt(0));
            }catch (Exception e){
                e.printStackTrace();
            }
            // Progress shows code 13 while the call runs; the error and no-internet callbacks
            // switch it to 12 and 14.
            progressView.showProgress(13);
            new Rest(context).cancelRide(UserInstance.getUser(context), new RestInterface() {
                @Override
                public void onResponse(String str) {
                    // Each callback is ignored once the activity is closed, so a late response
                    // does not touch views that are gone.
                    if (!context.isClosed) {
                        progressView.hideProgress();
                        // A multiple ride closes the activity; a single ride restarts it.
                        if(MultipleUtil.isMultiple(context.model)){
                            context.finish();
                        }else{
                            context.restart();
                        }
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
            }, context.model.getTracking_code());
        }
    }

    @Override
    public void onNotFound() {
        // Setting isClosed ends the dot animation; the TRY_ID check means repeated calls add one
        // button and set the text only once.
        isClosed=true;

        if(cardView.findViewById(TRY_ID)==null){
            cardView.addView(tryAgain());
            text.setText("متاسفانه تلاش ما برای پیدا کردن پیک ناموفق بود، لطفا دوباره تلاش کنید");
        }
    }

    @Override
    public void onNext() {
        isClosed=true;
    }

    private void onLoad() {
        //noinspection ResourceType
        FrameLayout.LayoutParams params =  (FrameLayout.LayoutParams) text.getLayoutParams();
        params.gravity=Gravity.TOP|Gravity.RIGHT;

        // The Handler posts to the looper of the calling thread, so this must be called on a
        // thread that has one, such as the UI thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both flags are checked on every tick; once either is set the runnable is not
                // posted again, which ends the loop.
                if(!context.isClosed&&!isClosed){
                    try {
                        // current starts as ".", so the first tick shows two dots, then three,
                        // then one, and so on every 300ms.
                        switch (current){
                            case ".":
                                current="..";
                                break;
                            case "..":
                                current="...";
                                break;
                            case "...":
                                current=".";
                                break;
                        }

                        String t;
                        if(AppmodeUtil.getAppmode().equals("gobaba")){
                            t="در حال یافتن گوبابا، لطفا اندکی صبر کنید";
                        }else{
                            t="در حال یافتن پیک، لطفا اندکی صبر کنید";
                        }


                        text.setText(t+current);
                        // The repost sits inside the try, so an exception on any tick stops the
                        // animation for good.
                        handler.postDelayed(this,300);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        },300);
    }

}
