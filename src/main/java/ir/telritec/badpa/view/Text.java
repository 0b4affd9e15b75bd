package ir.telritec.badpa.view;

import android.content.Context;
import android.widget.TextView;

import ir.telritec.badpa.util.ViewUtil;

/**
 * A TextView in the app's typeface.
 */
public class Text extends TextView {

    public Text(Context context) {
        super(context);
        ViewUtil.set(this, context);
    }
}
