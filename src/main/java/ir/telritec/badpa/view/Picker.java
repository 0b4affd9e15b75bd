/*
 * A NumberPicker with only a context constructor, so it is built in code.
 */
package ir.telritec.badpa.view;

import android.content.Context;
import android.widget.NumberPicker;

public class Picker extends NumberPicker {

    public Picker(Context context) {
        super(context);
    }
}
