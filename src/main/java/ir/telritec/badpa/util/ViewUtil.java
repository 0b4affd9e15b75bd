package ir.telritec.badpa.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.design.widget.TextInputLayout;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Sizes, the app's typeface, pressed feedback and amount text for the views built in code.
 */
public class ViewUtil {

    public static int toPx(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * The theme's action bar height, or 56dp when the theme gives none.
     */
    public static int toolbarSize(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            int size = TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
            if (size > 0)
                return size;
        }
        return toPx(56, context);
    }

    /**
     * Puts the app's typeface on a text view (buttons and edit texts included) or on a
     * TextInputLayout; other views are left as they are.
     */
    public static void set(View view, Context context) {
        if (view instanceof TextView)
            ((TextView) view).setTypeface(createTypeFace(context));
        else if (view instanceof TextInputLayout)
            ((TextInputLayout) view).setTypeface(createTypeFace(context));
    }

    /**
     * Transparent at rest and a light shade while pressed, so the colour of the view behind shows
     * through.
     */
    public static void setBackground(View view, Context context) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.argb(0x33, 0, 0, 0)));
        drawable.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        view.setBackground(drawable);
    }

    /**
     * Whole amount with ASCII digits and comma grouping, for example 12500 gives "12,500"; the
     * charge screen keeps only the digits to read it back.
     */
    public static String getCash(double amount) {
        return NumberFormat.getIntegerInstance(Locale.US).format(amount);
    }

    /**
     * No font file ships with the app, so the platform's sans-serif face is used.
     */
    public static Typeface createTypeFace(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }
}
