/*
 * Builds the backup screen's view tree in code for BackUpActivity and later fills in a number that
 * arrives after the screen is shown. getView creates a full-screen root holding a ProgressView and
 * a vertical column with a toolbar and a hidden card. The card holds two single-line texts and a
 * full-size overlay view that takes the taps. setNumber finds the left text by its fixed id, fills
 * it, and fades the card in. A tap on the card dials BackUpActivity.CALL_CENTER_PHONE. getView
 * must run, and its result must be in the activity's hierarchy, before setNumber can find
 * anything.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.BackUpActivity;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.CallUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class InitBackUp implements View.OnClickListener {
    /**
     * Created in detail() and kept so that setNumber can tag, show and animate it.
     */
    private CardView cardView;
    private BackUpActivity context;
    private float[] dimen;
    private int toolbar_size, card_size, margin;
    /**
     * Fixed id for the number text, because setNumber looks it up through the activity rather than
     * keeping a reference. It must not clash with any other id in the same window.
     */
    private static final int NUMBER_ID = 487275;
    /**
     * Public so the activity can drive the progress indicator. It is null until getView has run.
     */
    public ProgressView progressView;

    public InitBackUp(BackUpActivity backUpActivity) {
        this.context = backUpActivity;
        dimen = Utils.getDimen(context);
        toolbar_size = ViewUtil.toolbarSize(context);
        // The card is 100 dp tall and the shared margin is 10 dp, both converted to pixels once
        // here.
        card_size = ViewUtil.toPx(100, context);
        margin = ViewUtil.toPx(10, context);
    }

    public View getView() {
        RelativeLayout all = new RelativeLayout(context);
        all.setBackgroundResource(R.color.base);
        all.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressView = new ProgressView(context, all, dimen, toolbar_size);
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toolbar());
        layout.addView(detail());
        all.addView(layout);
        return all;
    }


    private View detail() {
        cardView = new CardView(context);
        // CardView takes elevation and radius in pixels, not dp.
        cardView.setCardElevation(3);
        cardView.setRadius(1);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, card_size);
        p.setMargins(margin, margin, margin, margin);
        cardView.setLayoutParams(p);
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(text(0));
        layout.addView(text(1));
        cardView.addView(layout);
        // The overlay is added after the text layout, so it is drawn on top and receives taps
        // anywhere on the card.
        cardView.addView(clickable());
        // The card stays gone until setNumber has a value to show.
        cardView.setVisibility(View.GONE);
        return cardView;
    }

    private View text(int i) {
        Text text = new Text(context);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.setMargins(margin, 0, margin, 0);
        // An index of 0 builds the left, id-bearing number text. Any other index builds the
        // right-aligned fixed label.
        if (i == 0) {
            text.setId(NUMBER_ID);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
            // Starts empty; setNumber writes the value here.
            text.setText("");
            text.setTextColor(Color.DKGRAY);
            // setPaintFlags replaces the text's paint flags with underline alone, so the number
            // looks like a link.
            text.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        } else {
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setText("\u062a\u0645\u0627\u0633 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc:");
            text.setTextColor(Color.GRAY);
        }
        text.setLayoutParams(p);
        return text;
    }

    private View clickable() {
        View view = new View(context);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewUtil.setBackground(view, context);
        view.setOnClickListener(this);
        return view;
    }

    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        // Zero insets let the back button and the title use the whole toolbar width.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
        // View.setElevation exists only from API 21, so older devices get a flat toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(8f);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));
        toolbar.addView(navigation());
        toolbar.addView(title());
        return toolbar;
    }

    private View title() {
        Text text = new Text(context);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This local 8 dp margin hides the 10 dp field of the same name.
        int margin = ViewUtil.toPx(8, context);
        p.setMargins(margin, 0, margin, 0);
        p.gravity = Gravity.CENTER;
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(Color.WHITE);
        text.setText("\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc");
        text.setSingleLine();
        return text;
    }

    private View navigation() {
        AppButton button = new AppButton(context);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        // The back button sits at the right edge, and the 180° rotation mirrors its icon.
        p.gravity = Gravity.RIGHT;
        button.setLayoutParams(p);
        button.setRotation(180);
        button.setResource(R.mipmap.backspace_black);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });
        return button;
    }

    public void setNumber(String response) {
        // This returns null when the view from getView is not attached to the activity. In that
        // case the call does nothing and the card stays hidden.
        Text text = context.findViewById(NUMBER_ID);
        if (text != null) {
            text.setText(response);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(500);
            alphaAnimation.setRepeatCount(0);
            // Fill-after keeps the card fully opaque once the 500 ms fade has ended.
            alphaAnimation.setFillAfter(true);
            // The response is also stored as the card's tag, though nothing in this class reads it
            // back.
            cardView.setTag(response);
            cardView.setVisibility(View.VISIBLE);
            cardView.startAnimation(alphaAnimation);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps on the card do nothing while CALL_CENTER_PHONE is null.
        if (BackUpActivity.CALL_CENTER_PHONE != null) {
            CallUtil.call(context, BackUpActivity.CALL_CENTER_PHONE);
        }
    }
}
