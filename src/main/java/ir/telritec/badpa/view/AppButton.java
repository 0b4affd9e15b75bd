/*
 * A clickable RelativeLayout that wraps a Button that cannot be focused or clicked. setResource
 * sets the Button's background, and ViewUtil.setBackground styles the outer layout. The inner
 * Button can be drawn at 40 percent scale. Whenever layout params are set, the Button is stretched
 * to fill the layout.
 */
package ir.telritec.badpa.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import ir.telritec.badpa.util.ViewUtil;

public class AppButton extends RelativeLayout {

    private Button button;
    /**
     * Replaced in setLayoutParams, so this initial value only lasts until the first layout params
     * arrive.
     */
    private LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    private Context context;
    /**
     * Defaults to true, so the single-argument constructor produces the shrunken Button.
     */
    private boolean minify = true;

    public AppButton(Context context) {
        super(context);
        this.context = context;
        setButton();
        setColor();
    }

    /**
     * These constructors leave button and context unset. button stays null until setLayoutParams
     * runs, so setResource must not come first; setButton builds it on getContext().
     */
    public AppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AppButton(Context context, boolean minify) {
        super(context);
        this.minify = minify;
        this.context = context;
        setButton();
        setColor();
    }

    private void setColor() {
        ViewUtil.setBackground(this, context);
        setClickable(true);
    }

    private void setButton() {
        button = new Button(getContext());
        // With focus and clicks off on the inner Button, touches fall through to this layout,
        // which setColor makes clickable.
        button.setFocusable(false);
        button.setClickable(false);
        // Scaling changes only the drawn size, around the Button's centre by default. The layout
        // size is unchanged, so the full area stays the touch target.
        if (minify) {
            button.setScaleY(0.4f);
            button.setScaleX(0.4f);
        }
        addView(button);
    }

    public void setResource(int res_id) {
        button.setBackgroundResource(res_id);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The attribute constructors never call setButton, so for them the Button is first created
        // here.
        if (button == null) setButton();
        // The inner Button always fills this layout whatever the caller passes; the caller's
        // params go only to the superclass.
        this.params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        button.setLayoutParams(this.params);
        super.setLayoutParams(params);
    }

}
