/*
 * Builds the credit top-up screen for ChargeActivity in two stages. getView creates the root with
 * a toolbar and a ProgressView, and show(model) later adds the content under the toolbar: the
 * current credit, a row of four preset amount circles, a free-entry field, a converted-amount line
 * and a pay button whose clicks go to the activity. selected_value is the shared amount, and the
 * circles, the field and the converted line are all kept in step with it. Tapping a circle writes
 * its amount into the field. Every field change passes through afterTextChanged into setText,
 * which reformats the text and clears the circle highlights unless a tag on the field marks the
 * change as coming from a circle. show adds to the root, so it needs getView to have run first.
 */
package ir.telritec.badpa.init;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.Space;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.ChargeActivity;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import java.text.NumberFormat;
import java.util.Locale;

public class InitCharge implements TextWatcher {
    private ChargeActivity context;
    private float[] dimen;
    private RelativeLayout all;
    /**
     * size is the circle diameter and current_size is the height of each credit row.
     */
    private int toolbar_size, size, margin, current_size;
    /**
     * Fixed id for the toolbar, so that show can place its content below it.
     */
    private static final int TOOLBAR = 2470044;
    /**
     * The preset amounts. options() reads indexes 0 to 3 directly, so a change in length needs
     * matching changes there.
     */
    private static final double[] PRICES = {5000, 10000, 20000, 50000};
    /**
     * 0 means no amount is chosen. The initial value comes from the activity's value field.
     */
    public double selected_value;
    public ProgressView progressView;
    private LinearLayout parent;
    private AppCompatEditText inputText;
    /**
     * Set by item() when a preset equals the starting amount. asYouWish then tags the field so
     * that its first text keeps that circle highlighted.
     */
    private boolean isFilled;
    public MoneyModel model;
    /**
     * Both are null until show builds them, which is why setRial and setTextPrice check for null.
     */
    private Text rial, current_cash;

    public InitCharge(ChargeActivity chargeActivity) {
        this.context = chargeActivity;
        dimen = Utils.getDimen(context);
        toolbar_size = ViewUtil.toolbarSize(context);
        margin = ViewUtil.toPx(20, context);
        current_size = ViewUtil.toPx(60, context);
        // The first dimen entry is split into one more share than there are presets. For example,
        // 1080 px / 5 gives 216 px circles, which leaves room for the spacers between them.
        size = Math.round(dimen[0] / (PRICES.length + 1));
        selected_value = context.value;
    }

    public View getView() {
        all = new RelativeLayout(context);
        all.setBackgroundResource(R.color.white);
        all.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        all.addView(toolbar());
        progressView = new ProgressView(context, all, dimen, toolbar_size);
        return all;
    }

    public void show(MoneyModel model) {
        this.model = model;
        LinearLayout layout = new LinearLayout(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        p.addRule(RelativeLayout.BELOW, TOOLBAR);
        layout.setLayoutParams(p);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The weights of the five vertical spacers (1, 1.5, 1, 1.5, 5) share the leftover height
        // among the gaps.
        layout.addView(space(1f));
        layout.addView(current(true));
        layout.addView(space(1.5f));
        layout.addView(options());
        layout.addView(space(1f));
        layout.addView(current(false));
        layout.addView(rial());
        layout.addView(space(1.5f));
        layout.addView(button());
        layout.addView(space(5f));
        all.addView(layout);
    }

    private View rial() {
        rial = new Text(context);
        rial.setTextColor(Color.GRAY);
        rial.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        rial.setSingleLine();
        rial.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rial.setGravity(Gravity.CENTER_HORIZONTAL);
        // On the first build the field's text has already run setText while rial was still null,
        // so the converted amount is filled in here instead.
        if (selected_value != 0)
            setRial(selected_value);
        return rial;
    }

    private void animate(View linearLayout) {

        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);
        alphaAnimation.setRepeatCount(0);
        linearLayout.startAnimation(alphaAnimation);
    }

    private View item(final double price) {
        final Text circle = new Text(context);
        // The tag is String.valueOf(price), for example "5000.0". handleClick finds the other
        // circles by comparing against the same conversion.
        circle.setTag(String.valueOf(price));
        circle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        circle.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        circle.setGravity(Gravity.CENTER);
        circle.setClickable(true);
        circle.setMaxLines(2);
        circle.setBackgroundResource(R.drawable.non_circle);
        circle.setTextColor(context.getResources().getColor(R.color.gray_background));
        circle.setText(getPrice(price));
        circle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(circle, price);
            }
        });
        // The circle equal to the starting amount begins highlighted with white text, and
        // handleClick reads that color to detect the highlight.
        if (price == selected_value) {
            isFilled = true;
            circle.setBackgroundResource(R.drawable.full_circle);
            circle.setTextColor(context.getResources().getColor(R.color.white));
        }
        return circle;
    }

    private SpannableString getPrice(double price) {
        // US integer grouping turns 10000 into "10,000". The fixed suffix goes on a second line,
        // and the span shrinks everything from the line break to the end to 12 dp.
        String amount = NumberFormat.getIntegerInstance(Locale.US).format(price);
        String s = amount + "\n " + "\u062a\u0648\u0645\u0627\u0646";
        SpannableString span = new SpannableString(s);
        span.setSpan(new AbsoluteSizeSpan(12, true), s.indexOf("\n"), s.length(), 0);
        return span;
    }

    private View spaceHorizontal() {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return space;
    }

    private View current(boolean isCurrent) {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, current_size);
        // The row is inset by twice the margin, which is 40 dp on each side.
        p.setMargins(margin * 2, 0, margin * 2, 0);
        layout.setLayoutParams(p);
        if (isCurrent) {
            layout.addView(textCash());
        } else {
            layout.addView(textFixed());
            layout.addView(asYouWish());
            layout.addView(line());
        }
        return layout;
    }

    private View textCash() {
        Text text = new Text(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        text.setTextColor(Color.GRAY);
        text.setSingleLine();
        current_cash = text;
        // The credit comes from model, which show assigns before calling this.
        String label = "\u0627\u0639\u062a\u0628\u0627\u0631 \u0641\u0639\u0644\u06cc  " + ViewUtil.getCash(model.getUser_credit()) + "  \u062a\u0648\u0645\u0627\u0646";
        SpannableString span = new SpannableString(label);
        // enlarge the amount between the two double-space separators
        span.setSpan(new AbsoluteSizeSpan(20, true), label.indexOf("  ", 0), label.lastIndexOf("  "), 0);
        text.setText(span);
        return text;
    }

    private View textFixed() {
        Text text = new Text(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        text.setTextColor(Color.GRAY);
        text.setSingleLine();
        text.setText("\u0627\u0641\u0632\u0627\u06cc\u0634 \u0627\u0639\u062a\u0628\u0627\u0631 \u0628\u0647 \u0645\u06cc\u0632\u0627\u0646 \u062f\u0644\u062e\u0648\u0627\u0647 (\u062a\u0648\u0645\u0627\u0646)");
        text.setLayoutParams(p);
        return text;
    }

    private View line() {
        View line = new View(context);
        // A 1 dp gray rule at the bottom of the input row underlines the field.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1, context));
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        line.setLayoutParams(p);
        line.setBackgroundColor(Color.LTGRAY);
        return line;
    }

    private View space(float size) {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, size));
        return space;
    }

    private View button() {
        AppCompatButton button = new AppCompatButton(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(margin * 2, 0, margin * 2, 0);
        button.setLayoutParams(p);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setSingleLine();
        button.setText("\u067e\u0631\u062f\u0627\u062e\u062a");
        button.setSupportBackgroundTintList(getTint());
        ViewUtil.set(button, context);
        // The activity itself handles the pay click.
        button.setOnClickListener(context);
        return button;
    }

    /**
     * The pressed state and the default state map to the same green, so the button's tint does not
     * change on press.
     */
    private ColorStateList getTint() {
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{},
                },
                new int[]{context.getResources().getColor(R.color.green),
                        context.getResources().getColor(R.color.green)});

    }

    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(TOOLBAR);
        // The literal 21 is API 21, the first version with View.setElevation.
        if (Build.VERSION.SDK_INT >= 21)
            toolbar.setElevation(8f);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
        toolbar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size));
        toolbar.addView(navigation());
        toolbar.addView(title());
        return toolbar;
    }

    private View title() {
        Text text = new Text(context);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setTextColor(Color.WHITE);
        text.setText("\u0627\u0641\u0632\u0627\u06cc\u0634 \u0627\u0639\u062a\u0628\u0627\u0631");
        text.setSingleLine();
        return text;
    }

    private View options() {
        // The anonymous subclass fades the row in over 400 ms each time it is attached to a
        // window.
        parent = new LinearLayout(context) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                InitCharge.this.animate(this);
            }
        };
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Children alternate between spacer and circle, with five weight-1 spacers around four
        // fixed-size circles, so the spare width is split equally.
        parent.addView(spaceHorizontal());
        parent.addView(item(PRICES[0]));
        parent.addView(spaceHorizontal());
        parent.addView(item(PRICES[1]));
        parent.addView(spaceHorizontal());
        parent.addView(item(PRICES[2]));
        parent.addView(spaceHorizontal());
        parent.addView(item(PRICES[3]));
        parent.addView(spaceHorizontal());
        return parent;
    }

    /**
     * Tapping the highlighted circle again clears the choice to 0. Tapping another circle selects
     * it and resets the rest. The spacers are Space, not Text, so the loop skips them.
     */
    private void handleClick(Text circle, double price) {
        // The tapped circle is selected when its price differs from the current amount, or when it
        // is the current amount but not highlighted, for example after typing cleared the
        // highlight. Only a tap on the circle that is already highlighted falls through and clears
        // the choice.
        if (price != selected_value || circle.getCurrentTextColor() != context.getResources().getColor(R.color.white)) {
            selected_value = price;
            circle.setBackgroundResource(R.drawable.full_circle);
            circle.setTextColor(context.getResources().getColor(R.color.white));
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                if (view instanceof Text && !view.getTag().equals(String.valueOf(price))) {
                    view.setBackgroundResource(R.drawable.non_circle);
                    ((Text) view).setTextColor(context.getResources().getColor(R.color.gray_background));
                }
            }
        } else {
            selected_value = 0;
            circle.setBackgroundResource(R.drawable.non_circle);
            circle.setTextColor(context.getResources().getColor(R.color.gray_background));
        }

        if (inputText != null) {
            // Empty text sends afterTextChanged into its empty branch, which also clears every
            // circle and the converted line.
            if (selected_value == 0)
                inputText.setText("");
            else {
                // The empty tag is set before the text so that setText keeps this circle
                // highlighted. setText then resets the tag to null.
                inputText.setTag("");
                inputText.setText(String.valueOf((int) selected_value));
            }
        }

    }

    private View navigation() {
        AppButton button = new AppButton(context);
        Toolbar.LayoutParams p = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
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

    private View asYouWish() {
        inputText = new AppCompatEditText(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        ViewUtil.set(inputText, context);
        inputText.setLayoutParams(params);
        inputText.setBackgroundResource(R.color.transparent);
        inputText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        inputText.setTextColor(Color.DKGRAY);
        inputText.setHintTextColor(Color.GRAY);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        inputText.setEllipsize(TextUtils.TruncateAt.END);
        inputText.setSingleLine();
        // At most nine characters, and the number input type limits typed text to digits.
        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The listener is added before the initial setText below, so that text already goes
        // through setText. parent exists by then because show builds the options before this row.
        inputText.addTextChangedListener(this);
        inputText.setPadding(0, 0, 0, 0);
        if (isFilled && inputText != null)
            inputText.setTag("");
        // With no starting amount this writes "0", which setText parses back to 0.
        inputText.setText(String.valueOf((int) selected_value));
        return inputText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every change, including programmatic setText calls from this class, is routed to
        // setText.
        setText(editable.toString());
    }

    private void setText(String string) {
        if (string.length() == 0) {
            selected_value = 0;
            setRial(selected_value);
            for (int i = 0; i < parent.getChildCount(); i++) {
                View view = parent.getChildAt(i);
                if (view instanceof Text) {
                    view.setBackgroundResource(R.drawable.non_circle);
                    ((Text) view).setTextColor(context.getResources().getColor(R.color.gray_background));
                }
            }
        } else {
            // The listener is detached while the text is rewritten, so the reformatting below does
            // not call setText again. It is re-attached right after.
            inputText.removeTextChangedListener(this);
            // Only digit characters are kept, which drops any separators in text that getCash
            // produced earlier before the number is parsed again.
            String digits = "";
            for (char c : string.toCharArray())
                if (Character.isDigit(c))
                    digits += c;
            this.selected_value = Double.valueOf(digits);
            inputText.setText(ViewUtil.getCash(selected_value));
            setRial(selected_value);
            // Replacing the text moves the cursor, so it is put back at the end for further
            // typing.
            inputText.setSelection(inputText.getText().length());
            inputText.addTextChangedListener(this);
            // a tag on the input marks text set from a price option, so the options keep their selection
            if (inputText.getTag() == null) {
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View view = parent.getChildAt(i);
                    if (view instanceof Text) {
                        view.setBackgroundResource(R.drawable.non_circle);
                        ((Text) view).setTextColor(context.getResources().getColor(R.color.gray_background));
                    }
                }
            } else
                inputText.setTag(null);
        }
    }

    private void setRial(double value) {
        if (rial != null) {
            if (value == 0)
                rial.setText("");
            else
                rial.setText(ViewUtil.getCash(value * 10) + "  " + "\u0628\u0647 \u0631\u06cc\u0627\u0644");
        }
    }

    /**
     * Does nothing until show has built both views. Otherwise it stores the new credit in the
     * model and shows it as a plain integer, without the spans used in textCash. It then rewrites
     * the field with the current amount, which runs setText and, because the tag is null, clears
     * the circle highlights.
     */
    public void setTextPrice(double newPrice) {
        if (current_cash != null && inputText != null) {
            if (model != null) model.setUser_credit(newPrice);
            current_cash.setText(String.valueOf((int) newPrice));
            inputText.setText(String.valueOf((int) selected_value));
        }
    }
}
