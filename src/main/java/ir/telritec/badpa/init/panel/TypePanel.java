/*
 * Builds a two-part panel for picking a service type: a strip of equal-width slots, filled from
 * the activity's service list once the strip has been measured, and a hint card below it that
 * stays hidden until a slot is tapped or onNext runs with no choice made. Tapping a slot with a
 * non-empty label stores that label as the ride's service type, slides the hint in the first time,
 * notifies the activity's initRequest and shows the label in the hint. onNext either advances the
 * activity or shows a red prompt. getView must run before any click or onNext, because it creates
 * the hint and text views they use.
 */
package ir.telritec.badpa.init.panel;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.Text;

public class TypePanel implements InitPanel.SelectTypeInterface {

    private RequestActivity context;
    private float[] dimen;
    /**
     * Row inside the type card; the slots are added to it from the global layout callback, not
     * when it is created.
     */
    private LinearLayout layout;
    private int margin;
    private Text text;
    private CardView hint;
    /**
     * Pixel width of one slot, set only after the row has been measured, so it is 0 until then.
     */
    private int type_width;
    private int type_height;
    private int hint_size;

    /**
     * Converts the fixed sizes to pixels once: 50dp for the type strip and 45dp for the hint row.
     */
    public TypePanel(RequestActivity context, float[] dimen, int margin) {
        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
        type_height = ViewUtil.toPx(50, context);
        hint_size = ViewUtil.toPx(45, context);
    }

    public View getView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(types());
        layout.addView(hint());
        return layout;
    }

    private View hint() {
        hint = new CardView(context);
        hint.setCardElevation(4);
        hint.setRadius(0);
        hint.setCardBackgroundColor(context.getResources().getColor(R.color.hint_color));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(margin, 0, margin, margin);
        p.gravity = Gravity.CENTER;
        hint.setLayoutParams(p);
        // GONE also frees the hint's space, so only the type card shows until showHint runs.
        hint.setVisibility(View.GONE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // FrameLayout params because the parent is a CardView, which lays out its children as a
        // FrameLayout.
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, hint_size));

        text = new Text(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setTextColor(Color.WHITE);
        // Weight 1 lets the text fill the width the fixed 20dp icon beside it does not take.
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        pp.setMargins(margin, 0, margin, 0);
        text.setLayoutParams(pp);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        int size = ViewUtil.toPx(20, context);
        View view = new View(context);
        LinearLayout.LayoutParams ppp = new LinearLayout.LayoutParams(size, size);
        ppp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        ppp.setMargins(margin * 2, 0, margin * 2, 0);
        view.setLayoutParams(ppp);
        view.setBackgroundResource(AppmodeUtil.getICLauncher());

        layout.addView(text);
        layout.addView(view);
        hint.addView(layout);
        return hint;
    }


    private View types() {
        CardView cardView = new CardView(context);
        cardView.setCardElevation(4);
        cardView.setRadius(0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, type_height);
        // Only a 2dp gap separates the type card from the hint card below it.
        p.setMargins(margin, margin, margin, ViewUtil.toPx(2, context));
        p.gravity = Gravity.CENTER;
        cardView.setLayoutParams(p);
        cardView.setAlpha(0.7f);

        layout = new LinearLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);

        // Item widths depend on the measured width, so the items are added after the first layout pass
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so the slots are added only once; otherwise
                // every later layout pass would append another full set.
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                if (getItems() != null) {
                    // Splits the measured width evenly, e.g. 1080 px across four items gives 270
                    // px per slot.
                    type_width = (int) ((1.0f * layout.getWidth()) / getItems().length);
                    // Starts at -1 so the first slot gets position 0.
                    int counter = -1;
                    if (getItems() != null) {
                        for (String item : getItems()) {
                            counter++;
                            layout.addView(type(item, counter));
                        }
                    }
                }

            }
        });

        cardView.addView(layout);
        return cardView;
    }

    /**
     * Returns four entries, the service list string followed by three empty placeholders, or null
     * when no services are loaded, which leaves the row empty.
     */
    private String[] getItems() {
        if (context.services != null && context.services.getService_list() != null)
            return new String[]{context.services.getService_list(), "", "", ""};
        return null;
    }


    private View type(final String item, final int position) {
        RelativeLayout layout = new RelativeLayout(context);
        // The tag holds the slot's position as a string.
        layout.setTag(String.valueOf(position));
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        ViewUtil.setBackground(layout, context);
        View view = new View(context);
        // The icon side is two thirds of the smaller of slot width and strip height, e.g. 270 by
        // 150 px gives 150, then 100 px.
        int size = type_width > type_height ? type_height : type_width;
        int view_size = Math.round(2.0f * size / 3.0f);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(view_size, view_size);
        p.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(p);
        view.setClickable(false);
        layout.addView(view);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty placeholder slots ignore clicks.
                if (!item.equals("")) {
                    // The service type is stored before initRequest is told about the selection.
                    context.model.getRide_0().setService_type(item);
                    if (hint.getVisibility() == View.GONE)
                        showHint();
                    context.initRequest.update(InitPanel.SELECT_Type);
                    setHint(true, item);

                }
            }
        });
        return layout;
    }

    /**
     * Makes the hint visible, then slides it over 400 ms from an x offset of dimen[0] pixels back
     * to its laid-out place; fillAfter keeps the final frame.
     */
    private void showHint() {
        hint.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(0, dimen[0], 0, 0, 0, 0, 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(400);
        animation.setRepeatCount(0);
        hint.startAnimation(animation);
    }

    @Override
    public void onNext() {
        // A null service type means no non-empty slot has been tapped yet.
        if (context.model.getRide_0().getService_type() == null) {
            if (hint.getVisibility() == View.GONE)
                showHint();
            setHint(false, "یکی از سرویس های بالا را انتخاب کنید.");
        } else {
            context.showNext();
        }
    }

    /**
     * Puts the given string into the hint and colours the card with hint_color when valid is true,
     * otherwise red.
     */
    private void setHint(boolean valid, String string) {
        text.setText(string);
        if (valid)
            hint.setCardBackgroundColor(context.getResources().getColor(R.color.hint_color));
        else
            hint.setCardBackgroundColor(context.getResources().getColor(R.color.red));
    }
}
