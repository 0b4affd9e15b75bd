/*
 * Builds the whole profile screen in code for a ProfileActivity and connects its controls back to
 * that activity. getView stacks a tall toolbar, a name field, an email field, a submit button and
 * an exit row in a vertical LinearLayout. That layout sits inside a RelativeLayout, which also
 * hosts the activity's progressView. As the user types, field edits are copied into the activity's
 * name and email fields, and the submit button hands its clicks to the activity itself.
 * setTextPrice later rewrites the toolbar's user label, which only exists after getView has run.
 * The exit row asks for confirmation, then broadcasts "EXIT", clears stored data and returns to
 * LaunchActivity.
 */
package ir.telritec.badpa.init;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.Space;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.LaunchActivity;
import ir.telritec.badpa.activity.ProfileActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.DialogUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class InitProfile {

  private ProfileActivity context;
  /**
   * Array from Utils.getDimen, passed unchanged to ProgressView here.
   */
  private float[] dimen;
  /**
   * Toolbar label under the title, assigned by user() during getView; setTextPrice does nothing
   * while it is still null.
   */
  private Text text;
  private int toolbar_size;
  private int bar_size;
  private int exit_size;
  private int margin;
  /**
   * Fixed view id given to the toolbar's back button.
   */
  private static final int NAV_ID = 5410014;

  /**
   * Raw credit amount read by getCash; when not null it must parse as a double.
   */
  public String cash;

  public InitProfile(ProfileActivity context) {
    this.context = context;
    this.dimen = Utils.getDimen(context);
    this.toolbar_size = ViewUtil.toolbarSize(context);
    // The toolbar is two and a half toolbar heights tall so it can hold the back button and title
    // in its top band and a two-line label below them; a 56px toolbar_size gives 140px after the
    // int cast.
    this.bar_size = (int) (toolbar_size*2.5f);
    this.exit_size = ViewUtil.toPx(52, context);
    this.margin = ViewUtil.toPx(10, context);
  }

  public View getView() {
    RelativeLayout all = new RelativeLayout(context);
    all.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The progress view is stored on the activity and is given the root before the content layout
    // is added to it.
    context.progressView = new ProgressView(context, all, dimen, bar_size);

    LinearLayout layout = new LinearLayout(context);
    layout.setBackgroundResource(R.color.base);
    layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(toolbar());
    // true builds the name field and null the email field, matching the three-way type convention
    // used by field and editText.
    layout.addView(field(true));
    layout.addView(field(null));
    // Weights 1 and 3 split the leftover height a quarter above the button and three quarters
    // below it; with 400px spare that is 100px and 300px, which pushes the divider and exit row to
    // the bottom.
    layout.addView(space(1));
    layout.addView(function());
    layout.addView(space(3));
    layout.addView(line());
    layout.addView(exit());

    all.addView(layout);
    return all;
  }

  private View line() {
    View view = new View(context);
    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1, context))); // 1dp
    view.setBackgroundColor(Color.LTGRAY);
    return view;
  }

  private View exit() {
    RelativeLayout layout = new RelativeLayout(context);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, exit_size);
    layout.setLayoutParams(p);
    ViewUtil.setBackground(layout, context);

    Text text = new Text(context);
    RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    pp.setMargins(margin*2, 0, margin*2, 0);
    text.setLayoutParams(pp);
    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    text.setTextColor(Color.DKGRAY);
    text.setSingleLine();
    text.setGravity(Gravity.CENTER);
    text.setText("خروج از حساب کاربری");
    layout.addView(text);

    // Tapping anywhere in the row only opens the confirmation dialog; nothing is removed until the
    // user confirms.
    layout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitProfile();
      }
    });
    return layout;
  }

  private View function() {
    // The button is kept on the activity, and the activity is its click listener, so submitting
    // the edited values is handled there.
    context.button = new AppCompatButton(context);
    ViewUtil.set(context.button, context);
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size);
    p.setMargins(margin*2, 0, margin*2, 0);
    context.button.setLayoutParams(p);
    context.button.setTextColor(Color.WHITE);
    context.button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
    context.button.setText("ثبت تغییرات");
    context.button.setSupportBackgroundTintList(getTint());
    context.button.setOnClickListener(context);
    return context.button;
  }

  /**
   * The pressed state gets the dark secondary colour; the empty state set matches every state, so
   * it must stay last because ColorStateList takes the first entry that matches.
   */
  private ColorStateList getTint() {
    return new ColorStateList(new int[][]{
        new int[]{android.R.attr.state_pressed },
        new int[]{}},
        new int[] {
            context.getResources().getColor(AppmodeUtil.getSecondaryDark()),
            context.getResources().getColor(AppmodeUtil.getSecondary())
        });
  }

  private View space(float width) {
    Space space = new Space(context);
    space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, width));
    return space;
  }

  // type: null = email, true = name, false = cellphone
  private View field(Boolean type) {
    // The TextInputLayout wraps the edit text so its hint is shown on the wrapper rather than
    // inside the field.
    TextInputLayout layout = new TextInputLayout(context);

    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = margin;
    layout.setLayoutParams(p);

    layout.addView(editText(type));
    if(type==null)
      layout.setHint("ایمیل شخصی کاربر");
    else if(type) layout.setHint("نام و نام خانوادگی");
    else layout.setHint("شماره تلفن همراه");

    return layout;
  }

  /**
   * Enabled fields get the gray_background underline tint; the empty default entry, kept last,
   * gives any other state plain gray.
   */
  private ColorStateList getTintText() {
    int[][] states = new int[][] {
        new int[] { android.R.attr.state_enabled}, // enabled
        new int[] {} // default
    };

    int[] colors = new int[] {
        context.getResources().getColor(R.color.gray_background),
        Color.GRAY
    };

    return new ColorStateList(states, colors);
  }

  private AppCompatEditText editText(final Boolean type) {
    AppCompatEditText text = new AppCompatEditText(context);
    text.setSupportBackgroundTintList(getTintText());

    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.leftMargin = margin*2;
    p.rightMargin = margin*2;
    text.setLayoutParams(p);

    text.setSingleLine();
    text.setEllipsize(TextUtils.TruncateAt.END);
    text.setTextColor(Color.GRAY);
    text.setHintTextColor(Color.LTGRAY);
    ViewUtil.set(text, context);

    text.setGravity(Gravity.RIGHT);
    // With no user on the activity, the field is returned blank with no watcher, so typing in it
    // never reaches the activity.
    if(context.user!=null) {
      // Only the cellphone variant turns this off; clearing all four flags stops focus, taps and
      // the long-press text menu, so the number can't be edited or selected.
      boolean isEditable = true;

      if(type==null) {
        text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        // Prefilled values are set before the watcher is attached, so they never trigger
        // afterTextChanged; the activity's fields change only on a real user edit.
        text.setText(context.user.getEmail());
      } else if(type) {
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        text.setText(context.user.getName());
      } else {
        isEditable = false;
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        text.setText(context.user.getCellphone_no());
      }
      text.setClickable(isEditable);
      text.setFocusableInTouchMode(isEditable);
      text.setFocusable(isEditable);
      text.setLongClickable(isEditable);

      text.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
          // An emptied field is stored as null rather than "", so deleting every character of the
          // name sets context.name to null.
          if(type==null) {
            if(s.length()>0)
              context.email = s.toString();
            else context.email = null;
          } else if(type) {
            if(s.length()>0)
              context.name = s.toString();
            else context.name = null;
          } else {
            if(s.length()>0)
              context.cell = s.toString();
            else context.cell = null;
          }
        }
      });
    }
    return text;
  }

  private View toolbar() {
    RelativeLayout toolbar = new RelativeLayout(context);
    // setElevation exists only from API 21; the value is in raw pixels.
    if(Build.VERSION.SDK_INT >= 21)
      toolbar.setElevation(8);

    toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
    toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bar_size));
    toolbar.addView(navigation());
    toolbar.addView(title());
    toolbar.addView(user());
    return toolbar;
  }

  private View user() {
    // Assigning the field here gives setTextPrice its target.
    text = new Text(context);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
    p.setMargins(0, 0, 0, margin*2);
    text.setLayoutParams(p);
    text.setTextColor(Color.WHITE);
    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
    text.setSingleLine(false);
    text.setMaxLines(2);
    text.setEllipsize(TextUtils.TruncateAt.END);
    text.setGravity(Gravity.CENTER);
    // The trailing newline makes the placeholder two lines tall, the same shape as the text
    // getText builds.
    text.setText("در حال بارگیری ...\n");
    return text;
  }

  /**
   * Builds "cellphone\nvalue" and shrinks everything from the first newline to the end to 12dp
   * (the true flag means dip units). For cellphone "A" and value "B", s is "A\nB" and the span
   * covers indexes 1 to 3. With no stored user it returns an empty string, which blanks the label.
   */
  private SpannableString getText(String value) {
    SpannableString sString;
    if(UserInstance.getUser(context)==null)
      sString = new SpannableString("");
    else {
      String s = UserInstance.getUser(context).getCellphone_no()+"\n"+value;
      sString = new SpannableString(s);
      sString.setSpan(new AbsoluteSizeSpan(12, true), s.indexOf("\n"), s.length(), 0);
    }
    return sString;
  }

  private View title() {
    Text t = new Text(context);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toolbar_size);
    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    p.addRule(RelativeLayout.CENTER_HORIZONTAL);
    t.setLayoutParams(p);
    t.setGravity(Gravity.CENTER_VERTICAL);
    t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
    t.setTextColor(Color.WHITE);
    t.setSingleLine();
    t.setText("حساب کاربری");
    return t;
  }

  private View navigation() {
    AppButton button = new AppButton(context);
    button.setId(NAV_ID);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(toolbar_size, toolbar_size);
    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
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

  public String getCash() {
    // While cash is null this shows the loading text; otherwise the value is formatted by
    // ViewUtil.getCash between the credit and currency words, and a non-numeric string makes
    // Double.valueOf throw NumberFormatException.
    return cash!=null? "اعتبار "+ViewUtil.getCash(Double.valueOf(cash))+" تومان" : "در حال بارگیری ...";
  }

  /**
   * A null value shows the loading text; before getView has built the toolbar, the call does
   * nothing.
   */
  public void setTextPrice(String value) {
    if(text!=null) {
      String shown = value==null? "در حال بارگیری ...":value;
      text.setText(getText(shown));
    }
  }

  /**
   * Only the positive button calls removeData; the negative button, back press or outside tap
   * (setCancelable(true)) just close the dialog.
   */
  private void exitProfile() {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage("آیا از حساب خود خارج میشوید؟").setTitle("خروج از حساب کاربری")
        .setCancelable(true).setNegativeButton("خیر", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
      }
    }).setPositiveButton("بله", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        removeData();
      }
    });
    AlertDialog dialog = builder.create();
    DialogUtil.show(dialog, context);
  }

  /**
   * The "EXIT" local broadcast goes out first so registered receivers can react before
   * Utils.removeData clears stored data. LaunchActivity is then started with REORDER_TO_FRONT,
   * which brings an existing instance in the task forward instead of stacking a new one, and this
   * screen finishes.
   */
  private void removeData() {
    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EXIT"));
    Utils.removeData(context);
    Intent intent = new Intent(context, LaunchActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(intent);
    context.finish();
  }


}
