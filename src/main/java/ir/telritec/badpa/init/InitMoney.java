/*
 * Builds the transaction-history screen for MoneyActivity in code. A tall toolbar holds a back
 * button, a title and a credit line, and below it sits a scrolling column of cards, one per
 * transaction. getView must run first, because it creates the credit Text and the card column that
 * setData and setTextPrice later fill. setData writes the credit and appends a card for each
 * non-null row. Each card shows the absolute amount with a sign, the comment with its solar time
 * and date, and a coloured strip that follows that sign.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.MoneyActivity;
import ir.telritec.badpa.model.MoneyModel;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.SolarCalendar;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import java.text.NumberFormat;
import java.util.Locale;

public class InitMoney {

    private MoneyActivity context;
    /**
     * Two values from Utils.getDimen, passed unchanged to ProgressView.
     */
    private float[] dimen;
    private int toolbar_size;
    private int bar_size;
    private int margin;
    /**
     * Credit line created by cash() inside toolbar(); it stays null until getView has run, which
     * setTextPrice checks for.
     */
    private Text text;
    private int item_size;
    /**
     * Column inside the ScrollView, assigned in scroll(); setData appends cards to it.
     */
    private LinearLayout layout;

    private static final int NAV_ID = 8747000;

    /**
     * Created in getView on the root layout with the full bar height; public so the activity can
     * reach it.
     */
    public ProgressView progressView;

    public InitMoney(MoneyActivity moneyActivity) {

        context = moneyActivity;

        dimen = Utils.getDimen(context);

        toolbar_size = ViewUtil.toolbarSize(context);

        // The toolbar area is two and a half toolbar heights tall: the top toolbar_size holds the
        // back button and title, and the remaining 1.5 heights hold the credit line; e.g. 56px
        // gives a 140px bar and an 84px credit line.
        bar_size = (int) (2.5f * toolbar_size);

        margin = ViewUtil.toPx(10,context);

        item_size = ViewUtil.toPx(55,context);

    }

    public View getView() {

        RelativeLayout all = new RelativeLayout(context);
        all.setLayoutParams(new ViewGroup.LayoutParams(-1,-1));
        all.setBackgroundResource(R.color.base);

        progressView = new ProgressView(context,all,dimen,bar_size);

        // This local layout shadows the field of the same name; the field is set in scroll(), not
        // here.
        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1,-1));
        layout.setOrientation(LinearLayout.VERTICAL);

        // The toolbar is added before the scroll view, so the vertical column places it on top.
        layout.addView(toolbar());
        layout.addView(scroll());
        all.addView(layout);

        return all;

    }

    private View scroll() {

        ScrollView view = new ScrollView(context);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);

        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        view.addView(layout);

        return view;

    }

    private View cash() {

        text = new Text(context);
        text.setBackgroundResource(AppmodeUtil.getColor1());
        text.setEllipsize(TextUtils.TruncateAt.END);

        // Height is bar_size minus toolbar_size and aligned to the parent's bottom, so it fills
        // the toolbar below the title row.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1,bar_size - toolbar_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        text.setTextColor(Color.WHITE);
        text.setSingleLine(false);
        // Up to two lines, ending with an ellipsis when longer; shows the fixed text until
        // setMoney replaces it.
        text.setMaxLines(2);
        text.setText("در حال بارگیری ...");
        text.setGravity(Gravity.CENTER);

        return text;

    }
    private View item(MoneyModel.RowModel row, int counter) {

        CardView cardView = new CardView(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1,item_size);

        // Only the first card gets a top margin; later cards get a bottom margin only, so the gap
        // between cards is one margin, not two.
        if (counter == 0)
            p.setMargins(margin * 2,margin,margin * 2,margin);

        else p.setMargins(margin * 2,0,margin * 2,margin);

        cardView.setLayoutParams(p);
        cardView.setCardElevation(2f);
        cardView.setRadius(0);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(-1,-1));
        // Children in order: the amount column, the comment and date column, then the marker
        // strip, which is one margin wide.
        layout.addView(row(true,row));
        layout.addView(row(false,row));
        layout.addView(marker(row));

        cardView.addView(layout);

        return cardView;

    }

    private View marker(MoneyModel.RowModel row) {

        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(margin,-1);
        view.setLayoutParams(p);


        // getIcon returns "-" only for a row with comments and a negative amount, so a row without
        // comments always gets the toolbar-drawer colour.
        if (getIcon(row).equals("-"))
            view.setBackgroundResource(AppmodeUtil.getColor3());

        else view.setBackgroundResource(AppmodeUtil.getToolbarDrawer());

        return view;
    }

    /**
     * When isAmount is true this builds the amount column; when false, the comment and date column.
     * Both have weight 1, so they split the card width evenly, left of the marker strip.
     */
    private View row(boolean isAmount, MoneyModel.RowModel row) {

        Text text = new Text(context);
        text.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2,-1,1f);
        p.setMargins(margin,0,margin,0);
        text.setLayoutParams(p);

        if (!isAmount) {

            text.setMaxLines(2);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            text.setTextColor(Color.GRAY);
            text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            SolarCalendar calendar = new SolarCalendar();
            // Null comments become an empty first line, so the time and date from SolarCalendar
            // always sit on the second line, separated by three spaces.
            text.setText((row.getComments() != null ? row.getComments() : "") + "\n" + calendar.getTime(row.getDate()) + "   " + calendar.getDate(row.getDate()));

        }

        else {

            text.setSingleLine();
            text.setTextColor(Color.DKGRAY);
            text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // A zero amount shows a fixed, smaller label instead of a number.
            if (row.getAmount() != 0.0) {

                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
                text.setText(getSpan(row));

            }
            else {

                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                text.setText("مبلغ نامعلوم");

            }

        }

        return text;

    }

    private SpannableString getSpan(MoneyModel.RowModel row) {

        // The sign from getIcon follows the number because reversePrice drops it; US grouping uses
        // commas, so the number itself contains no spaces.
        String txt = NumberFormat.getInstance(Locale.US).format(reversePrice(row.getAmount())) + getIcon(row) + " تومان";

        SpannableString span = new SpannableString(txt);
        // The first space is the one before the currency word, so only that word shrinks to 13dp
        // while the number keeps 17dp; e.g. -2500 with comments gives "2,500-" then the word, and
        // the span starts at index 6.
        span.setSpan(new AbsoluteSizeSpan(13,true),txt.indexOf(" "),txt.length(),0);
        return span;

    }

    private double reversePrice(double amount) {

        // Absolute value: -2500 becomes 2500, while zero and positive amounts pass unchanged.
        return amount < 0 ? amount * -1 : amount;

    }

    private String getIcon(MoneyModel.RowModel row) {

        // Returns an empty string when the row or its comments are null; otherwise "+" for zero or
        // more and "-" below zero.
        return row != null && row.getComments() != null ? row.getAmount() >= 0 ? "+" : "-" : "";

    }

    private View toolbar() {

        RelativeLayout toolbar = new RelativeLayout(context);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());

        // View elevation exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(8f);


        toolbar.setLayoutParams(new LinearLayout.LayoutParams(-1,bar_size));

        // navigation, title and cash are placed by their own RelativeLayout rules, not by the
        // order they are added.
        toolbar.addView(navigation());
        toolbar.addView(title());
        toolbar.addView(cash());

        return toolbar;

    }

    private View title() {

        Text text = new Text(context);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-2,toolbar_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        text.setTextColor(Color.WHITE);
        text.setText("تراکنش ها");
        text.setSingleLine();
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;

    }

    private View navigation() {

        AppButton button = new AppButton(context);
        button.setId(NAV_ID);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(toolbar_size,toolbar_size);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(p);
        // The back icon is turned 180 degrees and the button sits at the top right; a click closes
        // the activity.
        button.setRotation(180f);
        button.setResource(R.mipmap.backspace_black);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.finish();
            }
        });

        return button;

    }
    private void setMoney(double user_credit) {
        // The text is ViewUtil.getCash's result plus the currency word; this SpannableString
        // carries no spans.
        String txt = ViewUtil.getCash(user_credit) + " تومان";
        SpannableString span = new SpannableString(txt);
        text.setText(span);
    }

    public void setData(MoneyModel model) {

        // The credit is written before the rows; both text and layout come from getView, so it
        // must have run.
        setMoney(model.getUser_credit());
        // A null or empty history leaves the column as it is; nothing is removed, so calling
        // setData again appends further cards.
        if (model.getTrans_history() != null && model.getTrans_history().length > 0) {

            // counter counts only non-null rows, so the first non-null row is the one that gets a
            // top margin in item().
            int counter = 0;
            for (MoneyModel.RowModel row : model.getTrans_history()) {
                if (row != null) {
                    layout.addView(item(row,counter));
                    counter ++;
                }
            }

        }

    }

    public void setTextPrice(double cash) {
        // Does nothing until getView has created the credit line.
        if (text != null)
            setMoney(cash);
    }
}
