/*
 * Builds the referral (free credit) screen for a ReferActivity entirely in code. The screen has a
 * toolbar with a back button and title, three explanatory texts, a banner showing the stored
 * user's cellphone number as the referral code, and a row of three share tiles. Each tile carries
 * one of the EMAIL, SMS or TELEGRAM constants as its view id. Because this class is registered as
 * every tile's click listener, onClick maps the clicked id back to the activity's email, sendSms
 * or share method. getView needs a user stored in UserInstance, since banner dereferences it
 * directly.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.ReferActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.Text;

public class InitRefer implements View.OnClickListener{

  private ReferActivity context;
  private int toolbar_size;
  private int margin;
  private int icon_size;

  /**
   * These values serve both as the tiles' view ids and as switch labels in shareText, shareButton
   * and onClick, so they must stay distinct from each other.
   */
  private static final int EMAIL    = 82474;
  private static final int TELEGRAM = 82484;
  private static final int SMS      = 82494;

  public InitRefer(ReferActivity context) {
    this.context      = context;
    this.toolbar_size = ViewUtil.toolbarSize(context);
    this.margin       = ViewUtil.toPx(15, context);
    this.icon_size    = ViewUtil.toPx(30, context);
  }

  public View getView() {
    LinearLayout layout = new LinearLayout(context);
    layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout.setOrientation(LinearLayout.VERTICAL);

    layout.addView(toolbar());

    // Four weight-1 spaces split the leftover height equally: above the intro text, before the
    // code label, before the share label and below the share row. With 400px spare, each gap gets
    // 100px.
    layout.addView(space(1));
    layout.addView(text(0));

    layout.addView(space(1));
    layout.addView(text(1));
    layout.addView(banner());

    layout.addView(space(1));
    layout.addView(text(2));
    layout.addView(share());
    layout.addView(space(1));
    return layout;
  }

  private View share() {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.setLayoutParams(p);

    layout.addView(share(EMAIL));
    layout.addView(share(SMS));
    layout.addView(share(TELEGRAM));

    return layout;
  }

  private View share(int type) {
    // The three tiles split dimen[0] evenly; a value of 1080 gives 360px tiles after the int cast
    // truncates.
    float[] dimen = Utils.getDimen(context);

    LinearLayout layout = new LinearLayout(context);
    // The type doubles as the view id so the shared onClick can tell the tiles apart.
    layout.setId(type);
    layout.setOrientation(LinearLayout.VERTICAL);
    ViewUtil.setBackground(layout, context);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(dimen[0]/3), ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, margin, 0, margin);
    layout.setLayoutParams(params);
    layout.setOnClickListener(this);
    layout.addView(shareButton(type));
    layout.addView(shareText(type));
    return layout;
  }

  private View shareText(int type) {
    Text t = new Text(context);
    t.setTextColor(Color.GRAY);
    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    t.setSingleLine();
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams
        (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    params.bottomMargin = margin;
    t.setLayoutParams(params);
    // Any type other than the three constants leaves the label empty.
    switch (type) {
      case EMAIL:
        t.setText("ایمیل");
      break;
      case TELEGRAM:
        t.setText("تلگرام و ...");
      break;
      case SMS:
        t.setText("پیامک");
      break;
    }

    return t;
  }

  private View shareButton(int type) {
    View button = new View(context);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(icon_size, icon_size);
    p.gravity = Gravity.CENTER_HORIZONTAL;
    p.setMargins(0, margin, 0, margin);
    button.setLayoutParams(p);

    // The drawable is the view's background, stretched to the fixed icon_size square.
    switch (type) {
      case EMAIL:
        button.setBackgroundResource(R.drawable.ic_email);
        break;
      case SMS:
        button.setBackgroundResource(R.drawable.ic_message);
        break;
      case TELEGRAM:
        button.setBackgroundResource(R.drawable.ic_share);
        break;
    }
    return button;
  }

  private View banner() {
    TextView textView = new TextView(context);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(margin, 0, margin, 0);
    textView.setLayoutParams(params);

    textView.setSingleLine();
    textView.setBackgroundResource(R.drawable.refer_box);
    textView.setGravity(Gravity.CENTER);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
    textView.setTextColor(Color.WHITE);
    textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
    // getUser is dereferenced without a check, so with no stored user this throws
    // NullPointerException while the screen is built.
    textView.setText(UserInstance.getUser(context).getCellphone_no());
    textView.setPadding(0, (int)(margin*1.5f), 0, (int)(margin*1.5f));

    return textView;
  }

  private View space(int weight) {
    Space space = new Space(context);
    space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, weight));
    return space;
  }

  private View text(int type) {
    Text text = new Text(context);
    text.setSingleLine(false);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(margin, 0, margin, 0);
    text.setLayoutParams(params);

    text.setTextColor(Color.GRAY);
    text.setGravity(Gravity.CENTER);
    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

    // The 12dp gray style set above is the default for the labels; case 0 overrides it for the
    // larger intro text.
    switch (type) {
      case 0:
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.DKGRAY);

        String value = "با معرفی اپلیکیشن ما به دیگران\n" +
            "اعتبار رایگان دریافت کنید.";
        SpannableString spannableString = new SpannableString(value);
        // Red runs from the line break up to the space before the closing phrase, covering the
        // start of the second line. Both substrings must remain in the text: if either indexOf
        // returned -1, setSpan would throw.
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), value.indexOf("\n"), value.indexOf(" دریافت کنید."), 0);
        text.setText(spannableString);
        break;
      case 1:
        text.setText("کد معرف شما:");
        break;
      case 2:
        text.setText("اشتراک گذاری");
        break;
    }
    return text;
  }

  private View toolbar() {
    Toolbar toolbar = new Toolbar(context);

    // Zeroing both inset pairs lets the back button sit flush against the edge instead of after
    // the Toolbar's default start inset.
    toolbar.setContentInsetsAbsolute(0, 0);
    toolbar.setContentInsetsRelative(0, 0);

    toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
    if(Build.VERSION.SDK_INT >= 21)
      toolbar.setElevation(8);
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));
    toolbar.addView(navigation());
    toolbar.addView(title());
    return toolbar;
  }

  private View title() {
    Text text = new Text(context);
    Toolbar.LayoutParams p = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
    text.setLayoutParams(p);
    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    text.setTextColor(Color.WHITE);
    text.setText("اعتبار رایگان");
    text.setSingleLine();

    return text;
  }

  private View navigation() {
    AppButton button = new AppButton(context);
    Toolbar.LayoutParams p = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
    // The back button is pinned to the right edge and rotated 180 degrees so the backspace icon
    // points the other way.
    p.gravity = Gravity.RIGHT;
    button.setLayoutParams(p);
    button.setRotation(180f);
    button.setResource(R.mipmap.backspace_black);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        context.finish();
      }
    });

    return button;
  }

  @Override
  public void onClick(View view) {
    // Dispatch relies on the tile ids set in share(int); clicks on views with any other id do
    // nothing.
    switch (view.getId()) {
      case EMAIL:
        context.email();
        break;
      case SMS:
        context.sendSms();
        break;
      case TELEGRAM:
        context.share();
        break;
    }
  }
}
