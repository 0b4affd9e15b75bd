/*
 * Builds and runs the bottom panel of a booking screen where the user places a source or
 * destination point on a Google map. Map touch and settle events drive the flow: moving the camera
 * clears the stored geo and bookmark state and greys out the select button, and settling
 * reverse-geocodes the camera target into the ride model and the toolbar title. getView assembles
 * an address bar, an optional card of detail fields, a nearby-rider banner and a select button.
 * Forward and back taps step between picking the point, filling the detail form, and the
 * activity's next or previous screen. State is shared through RequestActivity: its handler holds
 * per-type selection flags, initRequest holds bookmark flags, and model holds ride data.
 */
package ir.telritec.badpa.init.panel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.InitPanel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.rest.GeoCoder;
import ir.telritec.badpa.service.SocketModel;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.MapStateUtil;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.BookmarkView;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import static ir.telritec.badpa.init.InitPanel.SELECT_Destination;
import static ir.telritec.badpa.init.InitPanel.SELECT_Source;

/**
 * Acts as the Runnable behind the title's loading dots, as the click listener for the back and
 * continue texts, and as the camera listener for the map.
 */
public class SelectPanel implements Runnable, InitPanel.SelectPanelInterface, View.OnClickListener, RequestActivity.CameraCallBack, GoogleMap.OnCameraChangeListener {

    private float[] dimen;
    private GoogleMap map;
    /**
     * Base view id for toolbar titles: each title() call adds the incremented counter, so
     * TOOLBAR_TEXT + counter always finds the most recently built title.
     */
    public static final int TOOLBAR_TEXT = 1588899;
    private RequestActivity context;
    private int toolbar_size;
    private LinearLayout layout;
    private CardView cardView;
    private int primary_size;
    /**
     * Bookmark icon of the most recently built logo. It is overwritten on every logo() call, so
     * onCameraMove resets only this one icon.
     */
    private View current_button;
    /**
     * Offset for a field row's container id. The row's EditText uses the bare mode value as its id
     * and its icon uses mode + 10, so the three ids differ.
     */
    private static final int PRIME_ID = 252;
    /**
     * These four values are both the mode passed to primaryItem and the EditText ids. fillForm,
     * closeKeyboard and onAddressResult find the fields by them.
     */
    private static final int MOBILE_ = 4878554;
    private static final int PELAK_ = 4878555;
    private static final int VAHED_ = 4878556;
    private static final int EXTRA_ = 4878557;
    private AppCompatButton button;
    /**
     * Set only when a geocode succeeds and handed to the bookmark flow; it stays null until the
     * first result arrives.
     */
    private LatLng current_latLng;
    private static final String TAG = "CHECKBOOKING";
    /**
     * True while the detail card is meant to be visible. update() shows the rider banner only when
     * this is false, and the delayed hide in setLayoutBox checks it before hiding.
     */
    private boolean isShownFrame;
    private LinearLayout layout_box;
    private Text rider_text;
    /**
     * Last rider count received, kept so the banner can be redrawn after the detail card fades
     * out.
     */
    private SocketModel socketModel;
    private static final int SEARCH_ID = 9888820;
    private GeoCoder geoCoder;
    private View click_next;
    private static final int NEXT_ID = 82487487;
    /**
     * Cycles through one, two and three dots in run(). It is reset to three dots after a geocode,
     * so the next animation starts again from one dot.
     */
    private String current_progress = "•••";
    private Handler handler = new Handler();
    /**
     * Starts at -1 so the first title built gets id TOOLBAR_TEXT + 0.
     */
    private int counter = -1;
    // 6: source panel, 7: destination panel
    private int type;
    private int margin;
    /**
     * Mirrors the last tint requested from getTint; the select button's click does nothing while
     * this is false.
     */
    private boolean isAvailable;
    /**
     * Counts logo() calls: the first logo gets index 0, the next 1, and so on. The index chooses
     * which bookmark flag the icon reads and writes.
     */
    private int logo_counter = -1;
    private GeoLocationModel current_model;
    /**
     * Shared by every logo container; title() places its text to the left of this id.
     */
    private static final int LOGO_ID = 8940012;

    /**
     * Converts sizes to pixels, then syncs shared state with the stored selection flag through
     * onSelect. This runs before getView, so button and cardView are still null and only activity
     * state and map settings change. It then registers for camera changes and hooks MapStateUtil
     * so a map touch acts as a camera move and a settle acts as camera idle.
     */
    public SelectPanel(RequestActivity context, float[] dimen, int margin, int type, GoogleMap map) {
        this.context = context;
        this.type = type;
        this.map = map;
        this.dimen = dimen;
        this.margin = margin;
        // 40dp toolbar rows and 42dp field rows; at density 3 these give 120px and 126px.
        toolbar_size = ViewUtil.toPx(40, context);
        primary_size = ViewUtil.toPx(42, context);
        geoCoder = new GeoCoder(context);
        onSelect(context.handler.isLocationSelected(type));
        this.map.setOnCameraChangeListener(this);
        // Created only for its callbacks; the released and unsettled events are ignored.
        new MapStateUtil(this.map, context.initRequest.mapFragment, context) {
            @Override
            public void onMapTouched() {
                onCameraMove();
            }

            @Override
            public void onMapReleased() {

            }

            @Override
            public void onMapUnsettled() {

            }

            @Override
            public void onMapSettled() {
                onCameraIdle();
            }
        };
        try {
            // Clears any pending dot-animation tick posted on this handler.
            handler.removeCallbacks(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before fillData, validate or run, since those read the layout field. In one-way
     * mode the detail card is not built, so cardView and layout_box stay null.
     */
    public View getView() {
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(addressBar());
        if (!context.handler.isOneWay())
            layout.addView(details());
        layout.addView(riders());
        // The weighted space takes up the leftover height and pushes the select button to the
        // bottom.
        layout.addView(space());
        layout.addView(next());
        return layout;
    }

    private View next() {
        // Screen width (dimen[0]) minus two side-button widths and one margin; for example 1080 -
        // 2*150 - 30 = 750px.
        float width = dimen[0] - (context.initRequest.button_size * 2) - margin;
        button = new AppCompatButton(context);
        // Height is 1.5 times the toolbar size; for example 120px gives 180px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) width, (int) (toolbar_size * 1.5f));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(params);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setSingleLine();
        button.setTextColor(Color.WHITE);
        ViewUtil.set(button, context);
        // The label prefix is set first, and the word for destination or source is appended to it.
        button.setText("انتخاب ");
        if (type == SELECT_Destination) {
            button.append("مقصد");
        } else
            button.append("مبدأ");
        // Starts grey and disabled, because getTint(false) also clears isAvailable. It stays so
        // until a geocode result calls validate(true).
        button.setSupportBackgroundTintList(getTint(false));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while no address has been resolved for the current camera
                // point.
                if (isAvailable)
                    context.mapHelper.onClick();
            }
        });
        // Hidden when the location is already selected; onSelect toggles it after that.
        if (context.handler.isLocationSelected(type))
            button.setVisibility(View.GONE);
        return button;
    }

    /**
     * Also stores the flag in isAvailable, so every tint change enables or disables the select
     * button's click. It returns a pressed/default colour pair: theme colours when available,
     * light grey for both states otherwise.
     */
    private ColorStateList getTint(boolean isAvailable) {
        this.isAvailable = isAvailable;
        if (isAvailable)
            return new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},//pressed
                    new int[0]//default
            },
                    new int[]{
                            context.getResources().getColor(AppmodeUtil.getColor1Sidekick()),//pressed
                            context.getResources().getColor(AppmodeUtil.getColor1())//default
                    });
        else
            return new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},//pressed
                    new int[0]//default
            },
                    new int[]{
                            Color.LTGRAY,//pressed
                            Color.LTGRAY//default
                    });
    }

    private View space() {
        Space space = new Space(context);
        space.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return space;
    }

    /**
     * Creates the nearby-rider banner hidden; update() fills it for the source panel only.
     */
    private View riders() {
        rider_text = new Text(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(margin, 0, margin, ViewUtil.toPx(1, context));
        rider_text.setLayoutParams(params);
        rider_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rider_text.setGravity(Gravity.CENTER);
        rider_text.setTextColor(Color.WHITE);
        rider_text.setBackgroundResource(R.color.fade);
        rider_text.setSingleLine();
        // INVISIBLE rather than GONE keeps the banner's height reserved, so the select button does
        // not shift when the count appears.
        rider_text.setVisibility(View.INVISIBLE);
        rider_text.setPadding(0, margin, 0, margin);
        return rider_text;
    }

    private View addressBar() {
        CardView cardView = new CardView(context);
        cardView.setCardElevation(6);
        cardView.setRadius(0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is the activity toolbar size minus demargin, which places the card under
        // that toolbar.
        p.setMargins(margin, context.initRequest.toolbar_size - context.initRequest.demargin, margin, ViewUtil.toPx(1, context));
        cardView.setLayoutParams(p);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The destination bar is built by MultipleUtil, which receives this panel and may call
        // back into toolbar and separator. The source bar is a single primary toolbar.
        if (type == SELECT_Destination)
            MultipleUtil.createAddress(this, layout, context);
        else
            layout.addView(toolbar(true));
        cardView.addView(layout);
        return cardView;
    }

    /**
     * A 1dp light-grey rule, inset by three margins on each side.
     */
    public View separator() {
        View view = new View(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1, context));
        p.leftMargin = margin * 3;
        p.rightMargin = margin * 3;
        view.setLayoutParams(p);
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Card layout, top to bottom: the unit and plate fields side by side; for destination only, a
     * mobile row; then a notes row; then a row with back and continue. Its first visibility
     * follows the stored selection flag.
     */
    private View details() {
        cardView = new CardView(context);
        cardView.setCardElevation(4);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(margin, 0, margin, ViewUtil.toPx(1, context));
        cardView.setLayoutParams(p);
        cardView.setRadius(0);
        layout_box = new LinearLayout(context);
        layout_box.setOrientation(LinearLayout.VERTICAL);
        // FrameLayout params, because the parent is a CardView.
        layout_box.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout_box.addView(primary());
        if (type == SELECT_Destination) {
            layout_box.addView(line(false));
            layout_box.addView(primaryItem(MOBILE_));
            layout_box.addView(line(false));
            layout_box.addView(primaryItem(EXTRA_));
        } else {
            layout_box.addView(line(false));
            layout_box.addView(primaryItem(EXTRA_));
        }

        LinearLayout functions = new LinearLayout(context);
        functions.setOrientation(LinearLayout.HORIZONTAL);
        functions.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, primary_size));

        functions.addView(button(false));
        functions.addView(line(true));
        functions.addView(button(true));

        layout_box.addView(line(false));
        layout_box.addView(functions);

        cardView.addView(layout_box);

        // Later changes to visibility go through the animated setLayoutBox.
        if (context.handler.isLocationSelected(type)) {
            cardView.setVisibility(View.VISIBLE);
            isShownFrame = true;
            // On the first getView, riders() has not run yet, so rider_text is null here and this
            // line is skipped.
            if (rider_text != null)
                rider_text.setVisibility(View.INVISIBLE);
        } else {
            cardView.setVisibility(View.GONE);
            isShownFrame = false;
        }

        return cardView;
    }

    /**
     * Each half is (screen width - 2.2 margins) / 2; for example (1080 - 66) / 2 = 507px. The
     * Boolean tag tells onClick whether to go forward or back. Only the continue container gets
     * NEXT_ID, which validate uses to dim it.
     */
    private View button(boolean isNext) {
        int width = Math.round(((dimen[0] - (margin * 2.2f)) / 2));
        RelativeLayout layout = new RelativeLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        Text text = new Text(context);
        text.setTag(isNext);
        text.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        text.setGravity(Gravity.CENTER);
        text.setSingleLine();
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setTextColor(Color.WHITE);
        ViewUtil.setBackground(text, context);
        text.setOnClickListener(this);
        if (isNext) {
            layout.setBackgroundResource(AppmodeUtil.getButtonNextColor());
            text.setText("ادامه");
            layout.setId(NEXT_ID);
        } else {
            layout.setBackgroundResource(R.color.button_back);
            text.setText("بازگشت");
        }
        layout.addView(text);
        return layout;
    }

    /**
     * Two half-width field cells separated by a weighted vertical line.
     */
    private View primary() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, primary_size));
        layout.addView(primaryItem(VAHED_));
        layout.addView(line(true));
        layout.addView(primaryItem(PELAK_));
        return layout;
    }

    /**
     * A vertical line has weight 1 in a horizontal row; a horizontal line is a full-width 1dp
     * strip.
     */
    private View line(boolean isVertical) {
        View view = new View(context);
        if (isVertical) {
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        } else {
            view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtil.toPx(1, context)));
        }
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Builds one field row: an icon aligned right and an EditText to its left. The icon is 13/30
     * of the row height; for example 126 * 13 / 30 = 54.6, truncated to 54px. Source fields are
     * prefilled from ride 0's sender data, and destination fields through MultipleUtil.
     */
    private View primaryItem(int mode) {
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(mode + PRIME_ID);
        // Mobile and notes rows take full width; unit and plate share a row at half width each.
        if (mode == MOBILE_ || mode == EXTRA_)
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, primary_size));
        else {
            int width = Math.round(((dimen[0] - (margin * 2.2f)) / 2));
            layout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        View view = new View(context);
        view.setId(mode + 10);
        int size = (int) ((primary_size * 13) / 30f);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(size, size);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(p);
        view.setScaleY(0.9f);
        view.setScaleX(0.9f);
        switch (mode) {
            case PELAK_:
                view.setBackgroundResource(R.mipmap.ic_action_home);
                break;
            case VAHED_:
                view.setBackgroundResource(R.mipmap.ic_editor_format_list_numbered);
                break;
            case EXTRA_:
                view.setBackgroundResource(R.mipmap.ic_action_settings_cell);
                break;
            case MOBILE_:
                view.setBackgroundResource(R.mipmap.receiver_phone);
                break;
        }
        EditText text = new EditText(context);
        text.setId(mode);
        RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pp.addRule(RelativeLayout.CENTER_VERTICAL);
        pp.addRule(RelativeLayout.LEFT_OF, mode + 10);
        pp.setMargins(margin, 0, 0, 0);
        text.setLayoutParams(pp);
        text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setBackgroundResource(R.color.transparent);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        text.setHintTextColor(Color.GRAY);
        text.setTextColor(Color.DKGRAY);
        text.setInputType(InputType.TYPE_CLASS_NUMBER);
        text.setSingleLine();
        ViewUtil.set(text, context);
        text.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing the keyboard's done action behaves like the continue button.
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onForward();
                    handled = true;
                }
                return handled;
            }
        });
        String hint;
        switch (mode) {
            case PELAK_:
                hint = "پلاک";
                if (type == SELECT_Source) {
                    if (context.model.getRide_0().getSender_plak() != null)
                        text.setText(context.model.getRide_0().getSender_plak());
                } else
                    MultipleUtil.setPlak(context, text);
                break;
            case VAHED_:
                hint = "واحد یا طبقه";
                if (type == SELECT_Source) {
                    if (context.model.getRide_0().getSender_vahed() != null)
                        text.setText(context.model.getRide_0().getSender_vahed());
                } else
                    MultipleUtil.setVahed(context, text);
                break;
            case EXTRA_:
                // The notes field switches to free text, uses a smaller 11dp size and a
                // 200-character limit.
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
                hint = "جزییات مربوط به ارسال";
                if (type == SELECT_Source) {
                    if (context.model.getRide_0().getLoad_note_sender() != null)
                        text.setText(context.model.getRide_0().getLoad_note_sender());
                } else
                    MultipleUtil.setExtra(context, text);
                break;
            // Covers MOBILE_. Its value comes from MultipleUtil whatever the panel type.
            default:
                hint = "شماره تماس گیرنده";
                MultipleUtil.setMobile(context, text);
                break;
        }
        // The hint is shown at 11dp, smaller than the 20dp typed text.
        SpannableString span = new SpannableString(hint);
        span.setSpan(new AbsoluteSizeSpan(11, true), 0, hint.length(), 0);
        text.setHint(span);
        layout.addView(view);
        layout.addView(text);
        text.setPadding(0, 0, 0, 0);
        return layout;
    }

    /**
     * Source writes to ride 0's sender fields; destination delegates to MultipleUtil. Null means
     * the field was left empty; this also applies to the next two setters.
     */
    private void setPlak(String input) {
        if (type == SELECT_Source)
            context.model.getRide_0().setSender_plak(input);
        else
            MultipleUtil.setPlak(input, context);
    }

    private void setVahed(String input) {
        if (type == SELECT_Source)
            context.model.getRide_0().setSender_vahed(input);
        else
            MultipleUtil.setVahed(input, context);
    }

    private void setExtra(String input) {
        if (type == SELECT_Source)
            context.model.getRide_0().setLoad_note_sender(input);
        else
            MultipleUtil.setExtra(input, context);
    }

    /**
     * The mobile number always goes through MultipleUtil, since only the destination card has that
     * field.
     */
    private void setMobile(String input) {
        MultipleUtil.setMobile(input, context);
    }

    /**
     * Public so MultipleUtil can build extra rows. Each call increments counter and logo_counter
     * through title() and logo(). Only a primary toolbar gets the search icon and opens the
     * address popup when tapped.
     */
    public View toolbar(boolean isPrime) {
        RelativeLayout toolbar = new RelativeLayout(context);
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        toolbar.setMinimumHeight(toolbar_size);
        toolbar.addView(logo(isPrime));
        toolbar.addView(title(isPrime));
        if (isPrime)
            toolbar.addView(search());
        ViewUtil.setBackground(toolbar, context);
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPrime)
                    context.initRequest.showPopUp(type);
            }
        });
        return toolbar;
    }

    private View search() {
        int margin = ViewUtil.toPx(10, context);
        View button = new View(context);
        button.setId(SEARCH_ID);
        // The icon edge is 1.8/6 of the toolbar size; for example 120px gives 36px, then it is
        // drawn at 1.5x scale.
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) ((toolbar_size * 1.8f) / 6), (int) ((toolbar_size * 1.8f) / 6));
        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.setMargins(margin, 0, margin, 0);
        button.setLayoutParams(p);
        if (type == SELECT_Source)
            button.setBackgroundResource(R.mipmap.ic_action_search);
        else
            button.setBackgroundResource(R.mipmap.ic_action_search);
        // Not clickable or focusable, so taps reach the toolbar's own listener and open the popup.
        button.setClickable(false);
        button.setFocusable(false);
        button.setScaleY(1.5f);
        button.setScaleX(1.5f);
        return button;
    }

    /**
     * A non-primary title shows the sender address, or a placeholder when there is none. A primary
     * title shows this type's address, or a search prompt when there is none. Each source is read
     * from ride 0.
     */
    private View title(boolean isPrime) {
        int margin = ViewUtil.toPx(10, context);
        int small = ViewUtil.toPx(2, context);
        Text text = new Text(context);
        // Incremented before use so the id and counter match; fillData and run look up this latest
        // title.
        counter++;
        text.setId(TOOLBAR_TEXT + counter);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.addRule(RelativeLayout.LEFT_OF, LOGO_ID);
        p.addRule(RelativeLayout.RIGHT_OF, SEARCH_ID);
        p.setMargins(margin, small, 0, small);
        text.setLayoutParams(p);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setSingleLine(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.DKGRAY);
        text.setGravity(Gravity.RIGHT);
        if (!isPrime) {
            text.setText("آدرس مبدأ مشخص نیست");
            if (context.model.getRide_0() != null && context.model.getRide_0().getSender_geo() != null && context.model.getRide_0().getSender_geo().getAddress() != null)
                text.setText(context.model.getRide_0().getSender_geo().getAddress());
        } else {
            if (type == SELECT_Destination) {
                text.setText("جستجوی آدرس مقصد");
                if (context.model.getRide_0() != null && context.model.getRide_0().getReceiver_geo() != null && context.model.getRide_0().getReceiver_geo().getAddress() != null)
                    text.setText(context.model.getRide_0().getReceiver_geo().getAddress());
            } else {
                text.setText("جستجوی آدرس مبدأ");
                if (context.model.getRide_0() != null && context.model.getRide_0().getSender_geo() != null && context.model.getRide_0().getSender_geo().getAddress() != null)
                    text.setText(context.model.getRide_0().getSender_geo().getAddress());
            }
        }
        return text;
    }

    /**
     * A bookmark icon whose tag marks its state: null means not bookmarked, and a string index
     * means bookmarked. Tapping calls bookmarkFlag only while the tag is null. The source panel
     * always reads the send flag. The destination panel maps indexes 0 to 3 to four flags, and any
     * other index stays unbookmarked.
     */
    private View logo(boolean isPrime) {
        logo_counter++;
        final int index = logo_counter;
        RelativeLayout layout = new RelativeLayout(context);
        layout.setId(LOGO_ID);
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, toolbar_size);
        l.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        l.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.setLayoutParams(l);
        ViewUtil.setBackground(layout, context);
        int margin = ViewUtil.toPx(10, context);
        final View button = new View(context);
        // Half the toolbar size on both sides; for example 120px gives a 60px icon.
        int width = (int) ((toolbar_size * 4) / 8f);
        int height = (int) ((toolbar_size * 4) / 8f);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(width, height);
        p.addRule(RelativeLayout.CENTER_VERTICAL);
        p.rightMargin = margin;
        p.leftMargin = margin;
        button.setLayoutParams(p);
        if (type == SELECT_Source) {
            if (context.initRequest.is_send_bookmarked) {
                button.setTag(String.valueOf(index));
                button.setBackgroundResource(R.drawable.bookmark_full);
            } else {
                button.setTag(null);
                button.setBackgroundResource(R.drawable.bookmark);
            }
        } else {
            boolean isBookmarked = false;
            switch (index) {
                case 0:
                    isBookmarked = context.initRequest.is_send_bookmarked;
                    break;
                case 1:
                    isBookmarked = context.initRequest.is_receive_bookmarked;
                    break;
                case 2:
                    isBookmarked = context.initRequest.is_receive_2_bookmarked;
                    break;
                case 3:
                    isBookmarked = context.initRequest.is_receive_3_bookmarked;
                    break;
            }
            if (isBookmarked) {
                button.setTag(String.valueOf(index));
                button.setBackgroundResource(R.drawable.bookmark_full);
            } else {
                button.setTag(null);
                button.setBackgroundResource(R.drawable.bookmark);
            }
        }
        layout.addView(button);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (button.getTag() == null)
                    bookmarkFlag(button, index);
            }
        });
        // Kept for onCameraMove, which clears the bookmark when the map moves away from the saved
        // point.
        current_button = button;
        return layout;
    }

    /**
     * Creates the activity's BookmarkView if needed and passes it the last geocoded point and
     * model, which are null before the first result. On success it sets the flag matching the
     * index and fills the icon. The tag is set at the same time, so later taps do nothing until a
     * camera move clears it.
     */
    private void bookmarkFlag(final View button, final int logo_counter) {
        if (context.bookmarkView == null)
            context.bookmarkView = new BookmarkView();
        context.bookmarkView.onMapSelect(getLatLng(), getModel(), context.progressView, context, false, new BookmarkView.ResultHandler() {
            @Override
            public void onResult() {
                if (type == SELECT_Source)
                    context.initRequest.is_send_bookmarked = true;
                else {
                    switch (logo_counter) {
                        case 0:
                            context.initRequest.is_send_bookmarked = true;
                            break;
                        case 1:
                            context.initRequest.is_receive_bookmarked = true;
                            break;
                        case 2:
                            context.initRequest.is_receive_2_bookmarked = true;
                            break;
                        case 3:
                            context.initRequest.is_receive_3_bookmarked = true;
                            break;
                    }
                }
                button.setTag(String.valueOf(logo_counter));
                button.setBackgroundResource(R.drawable.bookmark_full);
            }
        });
    }

    private LatLng getLatLng() {
        return current_latLng;
    }

    private GeoLocationModel getModel() {
        return current_model;
    }

    /**
     * The gate checkLevel uses before nextLevel; as written it accepts every state.
     */
    private boolean checkFields() {
        return true;
    }

    /**
     * The flag is stored before map scrolling and the card animation, because both read it. While
     * a location is selected the map cannot scroll, so the chosen point stays in place.
     */
    @Override
    public void onSelect(boolean isSelected) {
        if (button != null) {
            if (isSelected)
                button.setVisibility(View.GONE);
            else {
                button.setVisibility(View.VISIBLE);
            }
        }
        context.initRequest.animateFadeView(isSelected);
        context.handler.setLocationIsSelected(isSelected, type);
        context.handler.updateMarkerTag(type);
        context.mapHelper.setMapScroll(!context.handler.isLocationSelected(type));
        context.mapHelper.setColor(type);
        setLayoutBox();
    }

    /**
     * In one-way mode the card is hidden at once, or left alone if it is already hidden or was
     * never built. Otherwise it fades over 300ms: fading in shows the card immediately, and fading
     * out hides it afterwards. isShownFrame changes right away, so a fade-in that starts before
     * the delay ends stops the pending hide.
     */
    private void setLayoutBox() {
        if (context.handler.isOneWay()) {
            if (cardView == null || cardView.getVisibility() == View.GONE)
                return;
            cardView.setVisibility(View.GONE);
            isShownFrame = false;
            return;
        }
        long ANIM_TIME = 300;
        if (cardView != null) {
            final boolean isSelected = context.handler.isLocationSelected(type);
            AlphaAnimation set;
            if (isSelected) {
                if (rider_text != null)
                    rider_text.setVisibility(View.INVISIBLE);
                cardView.setVisibility(View.VISIBLE);
                isShownFrame = true;
                set = new AlphaAnimation(0, 1);
            } else {
                isShownFrame = false;
                set = new AlphaAnimation(1, 0);
            }
            set.setDuration(ANIM_TIME);
            set.setRepeatCount(0);
            // fillAfter keeps the final alpha once the animation ends, and fillBefore applies the
            // starting alpha right away.
            set.setFillAfter(true);
            set.setFillBefore(true);
            cardView.startAnimation(set);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skipped when the card was shown again since this fade started.
                    if (!isShownFrame) {
                        cardView.setVisibility(View.GONE);
                        // Once the card is gone, the cached rider count is shown again.
                        update(socketModel);
                    }
                }
            }, ANIM_TIME);
        }
    }

    /**
     * In two-way mode the first forward tap selects the location and opens the form; the next tap
     * moves on.
     */
    private void checkLevel() {
        boolean isSelected = context.handler.isLocationSelected(type);
        if (!isSelected) {
            onSelect(true);
        } else if (checkFields()) {
            nextLevel();
        }
    }

    /**
     * Moves on only when the current type has a geocoded address. In one-way mode a destination
     * equal to the source shows a toast and stops here. It sets isExit so later camera callbacks
     * stop geocoding, saves the form or blocks the tapped continue view, then hands off to the
     * activity.
     */
    private void nextLevel() {
        if (type == SELECT_Destination) {
            DetailModel ride = MultipleUtil.getCurrentRide(context);
            if (ride != null && ride.getReceiver_geo() == null)
                return;
            if (context.handler.isOneWay() && context.mapHelper.isSame()) {
                Toast.makeText(context, "مکان مقصد و مبدأ یکسان است", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            if (context.model.getRide_0().getSender_geo() == null)
                return;
        }
        isExit = true;
        if (!context.handler.isOneWay())
            fillForm();
        else if (click_next != null)
            click_next.setClickable(false);
        context.mapHelper.updateDestination(type);
        closeKeyboard();
        if (type == SELECT_Destination)
            MultipleUtil.next(context);
        context.showNext();
    }

    /**
     * Hides the keyboard for each field the activity still has, using that field's window token.
     * Any exception is printed and ignored.
     */
    private void closeKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View pelak = context.findViewById(PELAK_);
                View mobile = context.findViewById(MOBILE_);
                View vahed = context.findViewById(VAHED_);
                View extra = context.findViewById(EXTRA_);
                if (pelak != null)
                    imm.hideSoftInputFromWindow(pelak.getWindowToken(), 0);
                if (mobile != null)
                    imm.hideSoftInputFromWindow(mobile.getWindowToken(), 0);
                if (vahed != null)
                    imm.hideSoftInputFromWindow(vahed.getWindowToken(), 0);
                if (extra != null)
                    imm.hideSoftInputFromWindow(extra.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the four fields into the model, storing null for empty text. Fields not built for
     * this panel, such as mobile on the source panel, are skipped.
     */
    private void fillForm() {
        if (layout_box != null) {
            EditText pelak = layout_box.findViewById(PELAK_);
            EditText mobile = layout_box.findViewById(MOBILE_);
            EditText vahed = layout_box.findViewById(VAHED_);
            EditText extra = layout_box.findViewById(EXTRA_);
            if (pelak != null) {
                Editable editable = pelak.getText();
                if (editable.length() > 0)
                    setPlak(editable.toString());
                else
                    setPlak(null);
            }
            if (mobile != null) {
                Editable editable = mobile.getText();
                if (editable.length() > 0)
                    setMobile(editable.toString());
                else
                    setMobile(null);
            }
            if (vahed != null) {
                Editable editable = vahed.getText();
                if (editable.length() > 0)
                    setVahed(editable.toString());
                else
                    setVahed(null);
            }
            if (extra != null) {
                Editable editable = extra.getText();
                if (editable.length() > 0)
                    setExtra(editable.toString());
                else
                    setExtra(null);
            }
        }
    }

    /**
     * The source panel finishes the activity after a restart or once a service list is loaded.
     * Otherwise it steps back through MultipleUtil and the activity's previous screen.
     */
    private void exit() {
        isExit = true;
        if ((type == SELECT_Source && context.restarted) || (type == SELECT_Source && context.services != null && context.services.getService_list() != null)) {
            context.finish();
        } else {
            MultipleUtil.back(context);
            context.showPrevious();
        }
    }

    /**
     * Set by nextLevel and exit. Once true, camera idle and move callbacks do nothing for this
     * panel instance.
     */
    private boolean isExit;

    /**
     * Stores the camera target as the source (index -1) or as the current destination, then
     * geocodes the stored point.
     */
    public void getGeoLocation() {
        context.mapHelper.animateMarker(false);
        if (type == SELECT_Source) {
            MultipleUtil.setDestination(context, -1, map.getCameraPosition().target);
            fillData(context.source);
        } else if (type == SELECT_Destination) {
            MultipleUtil.setDestination(context, context.destination_counter, map.getCameraPosition().target);
            fillData(MultipleUtil.getDestination(context, context.destination_counter));
        }
    }

    /**
     * Needs getView to have built the layout. It first clears this type's geo, so nextLevel
     * refuses to move on until the lookup succeeds. It registers a retry that repeats the call
     * with the same point and starts the dots in the title. On success it stores the model and
     * point, writes the address over the dots and enables selection. Errors go to progressView
     * with separate codes.
     */
    private void fillData(final LatLng base) {
        final Text text = layout.findViewById(TOOLBAR_TEXT + counter);
        if (text != null) {
            if (type == SELECT_Destination) {
                DetailModel ride = MultipleUtil.getCurrentRide(context);
                if (ride != null)
                    ride.setReceiver_geo(null);
            } else
                context.model.getRide_0().setSender_geo(null);
            context.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    fillData(base);
                }
            });
            load(true);
            geoCoder.run(base, new GeoCoder.FindLocation() {
                @Override
                public void onCapture(final GeoLocationModel model) {
                    if (type == SELECT_Source) {
                        // Only the source panel subscribes to nearby-rider updates for the
                        // resolved point.
                        context.subscribeProximity(base);
                    }
                    current_progress = "•••";
                    current_model = model;
                    current_latLng = base;
                    if (type == SELECT_Destination) {
                        MultipleUtil.fillData(context, model);
                    } else
                        context.model.getRide_0().setSender_geo(model);
                    load(false);
                    text.setText(model.getAddress());
                    validate(true);
                }

                @Override
                public void onError(String error) {
                    context.progressView.showProgress(12);
                }

                @Override
                public void onInternet() {
                    context.progressView.showProgress(14);
                }
            });
        }
    }

    /**
     * Removing the pending tick first means repeated starts never run two loops. A zero delay
     * draws the first frame on the next pass of the message loop.
     */
    private void load(boolean animate) {
        handler.removeCallbacks(this);
        if (animate)
            handler.postDelayed(this, 0);
    }

    /**
     * Handles a saved address picked from the list. A zero sum of latitude and longitude, as with
     * (0, 0), is treated as having no coordinates, and the camera is not moved. The notes field is
     * filled when details are present; in two-way mode the receiver name and phone are filled too.
     */
    @Override
    public void onAddressResult(AddressListModel.AddressModel addressModel) {
        Log.d(TAG, "onAddressResult() returned: " + (new Gson()).toJson(addressModel));
        if ((addressModel.getLng() + addressModel.getLat()) != 0) {
            if (type == SELECT_Source) {
                context.source = new LatLng(addressModel.getLat(), addressModel.getLng());
            } else
                MultipleUtil.setDestination(context, context.destination_counter, new LatLng(addressModel.getLat(), addressModel.getLng()));
            context.mapHelper.updateCamera(type, false);
        }
        if (layout_box != null) {
            EditText extra = layout_box.findViewById(EXTRA_);
            if (extra != null && addressModel.getDetails() != null)
                extra.setText(addressModel.getDetails());
            if (!context.handler.isOneWay()) {
                EditText mobile = layout_box.findViewById(MOBILE_);
                if (addressModel.getName() != null)
                    context.model.getRide_0().setReceiver_name(addressModel.getName());
                if (mobile != null && addressModel.getPhone() != null)
                    mobile.setText(addressModel.getPhone());
            }
        }
    }

    /**
     * Only the texts from button() carry a Boolean tag: true goes forward and remembers the view,
     * false goes back.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            if ((Boolean) v.getTag()) {
                click_next = v;
                onForward();
            } else
                onBackward();
        }
    }

    /**
     * One-way mode goes straight to nextLevel; two-way mode goes through checkLevel's two steps.
     */
    @Override
    public void onForward() {
        if (context.handler.isOneWay())
            nextLevel();
        else checkLevel();
    }

    /**
     * In two-way mode, a selected location is first deselected, which hides the form and lets the
     * map scroll again. When nothing is selected, the fields are saved and the panel exits.
     */
    @Override
    public void onBackward() {
        if (context.handler.isOneWay())
            exit();
        else {
            boolean isSelected = context.handler.isLocationSelected(type);
            if (isSelected)
                onSelect(!context.handler.isLocationSelected(type));
            else {
                if (!context.handler.isOneWay())
                    fillForm();
                exit();
            }
        }
    }

    /**
     * Tints the select button and sets the continue row to full or half opacity; it needs the
     * layout built.
     */
    public void validate(boolean isValid) {
        if (button != null) {
            button.setSupportBackgroundTintList(getTint(isValid));
        }
        View view = layout.findViewById(NEXT_ID);
        if (view != null) {
            if (isValid)
                view.setAlpha(1);
            else
                view.setAlpha(0.5f);
        }
    }

    /**
     * Destination panels drop the proximity subscription; the source subscribes in fillData.
     */
    public void subScribe() {
        if (type != SELECT_Source)
            context.unSubscribeProximity();
    }

    /**
     * Caches the count but draws it only on the source panel while the card is hidden. A null
     * model or a count of 0 hides the banner, with the text set to 0.
     */
    @Override
    public void update(SocketModel model) {
        socketModel = model;
        if (rider_text != null && !isShownFrame && type == SELECT_Source) {
            if (model != null && model.getCount() > 0) {
                rider_text.setVisibility(View.VISIBLE);
                rider_text.setText(AppmodeUtil.getNearbyRideString() + model.getCount());
            } else {
                rider_text.setVisibility(View.INVISIBLE);
                rider_text.setText(AppmodeUtil.getNearbyRideString() + "0");
            }
        }
    }

    /**
     * Each tick advances the dots one → two → three → one and schedules the next tick 700ms later.
     * The loop stops once the activity is closed or the title is missing. Starting from three
     * dots, the default branch moves to one.
     */
    @Override
    public void run() {
        if (!context.isClosed) {
            Text text = layout.findViewById(TOOLBAR_TEXT + counter);
            if (text != null) {
                switch (current_progress) {
                    case "•":
                        current_progress = "••";
                        break;
                    case "••":
                        current_progress = "•••";
                        break;
                    default:
                        current_progress = "•";
                        break;
                }
                SpannableString spannableString = new SpannableString(current_progress);
                spannableString.setSpan(new AbsoluteSizeSpan(15, true), 0, spannableString.length(), 0);
                text.setText(spannableString);
                handler.postDelayed(this, 700);
            }
        }
    }

    /**
     * Does nothing; geocoding is driven by the MapStateUtil hooks set up in the constructor.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    /**
     * When the map settles, the new centre is geocoded unless the panel is leaving.
     */
    @Override
    public void onCameraIdle() {
        if (!isExit)
            getGeoLocation();
    }

    /**
     * When animateMarker(true) returns true, the stored geo is cleared and selection disabled
     * until the next geocode. If the last logo was bookmarked, the flag named by its tag is
     * cleared and the empty icon restored. For source that is always the send flag; for
     * destination, tag "2" clears the second receive flag.
     */
    @Override
    public void onCameraMove() {
        if (!isExit) {
            if (context.mapHelper.animateMarker(true)) {
                if (type == SELECT_Destination) {
                    DetailModel ride = MultipleUtil.getCurrentRide(context);
                    if (ride != null)
                        ride.setReceiver_geo(null);
                } else
                    context.model.getRide_0().setSender_geo(null);
                validate(false);
            }
            if (current_button != null && current_button.getTag() != null) {
                if (type == SELECT_Source) {
                    context.initRequest.is_send_bookmarked = false;
                } else {
                    switch (Integer.parseInt((String) current_button.getTag())) {
                        case 0:
                            context.initRequest.is_send_bookmarked = false;
                            break;
                        case 1:
                            context.initRequest.is_receive_bookmarked = false;
                            break;
                        case 2:
                            context.initRequest.is_receive_2_bookmarked = false;
                            break;
                        case 3:
                            context.initRequest.is_receive_3_bookmarked = false;
                            break;
                    }
                }
                current_button.setTag(null);
                current_button.setBackgroundResource(R.drawable.bookmark);
            }
        }
    }
}
