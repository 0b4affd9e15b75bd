/*
 * A FrameLayout that tells an optional listener when a touch starts and ends, then passes every
 * event on to normal dispatch so child views still get it. Register the listener with
 * setTouchListener; with none set, dispatch is unchanged.
 */
package ir.telritec.badpa.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    private OnTouchListener onTouchListener;

    public void setTouchListener(OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (onTouchListener == null) return super.dispatchTouchEvent(ev);
        // getAction is compared whole, so a second finger's pointer down or up, whose action
        // carries a pointer index, matches neither case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onTouchListener.onTouch();
                break;
            case MotionEvent.ACTION_UP:
                onTouchListener.onRelease();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnTouchListener {
        void onTouch();

        void onRelease();
    }

}
