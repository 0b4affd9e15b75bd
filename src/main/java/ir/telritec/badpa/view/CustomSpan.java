package ir.telritec.badpa.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span that draws and measures its text in the given typeface rather than a family by name.
 */
public class CustomSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        if (typeface != null)
            paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null)
            paint.setTypeface(typeface);
    }
}
