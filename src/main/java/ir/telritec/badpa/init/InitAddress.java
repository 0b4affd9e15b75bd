/*
 * Builds an address screen for AddressActivity entirely in code. It has a coloured header with a
 * back button and title, a white card holding either a fixed label or a search field, and a
 * scrollable box that receives address cards. setData fetches addresses in two Rest calls: the
 * first parses into listModel, and the second replaces its preferred addresses. Only after both
 * does addList draw the cards. Each card starts short (loadTop), and its footer row switches it to
 * the full list (loadFull) and back, rebuilding the card's list layout found through the activity
 * by a fixed view ID. With a non-null action, typing three or more characters queries
 * GeoPlaceCedar or GeoPlace depending on how far lat/lng lies from a fixed point, and a tapped row
 * is returned through sendResult. getView must run before setData, because it creates box and
 * progressView.
 */
package ir.telritec.badpa.init;

import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.rest.GeoPlace;
import ir.telritec.badpa.rest.GeoPlaceCedar;
import ir.telritec.badpa.rest.Rest;
import ir.telritec.badpa.rest.RestInterface;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.ErrorUtil;
import ir.telritec.badpa.util.LogUtils;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import java.util.ArrayList;

public class InitAddress implements TextWatcher, ProgressView.RetryInterface {

    /**
     * View ID given to every row's checkbox. setFavorite finds the checkbox by this ID inside one
     * row, and tvBox anchors its text to it. Many rows share the ID, so lookups must stay scoped
     * to a single row.
     */
    private final static int CHECK_BOX_ID = 919293;
    private AddressActivity context;
    private float[] dimen;
    /**
     * type is compared only against the InitPanel source and destination constants when the search
     * hint is built. A null action means browse mode, where rows toggle a checkbox and there is no
     * search; a non-null action means pick mode, with a search field and rows that return their
     * model.
     */
    private int margin, type;
    private String action;
    private int toolbar_size, sub, big_margin;
    private int field_size, logo_size, base, color;
    private ProgressView progressView;
    private AddressListModel listModel;
    /**
     * Stays false until getOther starts. setData reads it to skip the first request, and both Rest
     * calls receive it as their last argument.
     */
    public boolean isFaved;
    /**
     * Scrolling container that getView creates, setData empties before a full reload, and addList
     * fills with cards.
     */
    private LinearLayout box;
    private boolean isContactIncluded;
    private GeoPlaceCedar geoPlace;
    private GeoPlace geoPlaceGoogle;
    /**
     * Results shown in the search card. Each reply replaces the whole list, and it is cleared when
     * the query drops below three characters.
     */
    private ArrayList<AddressListModel.AddressModel> search_list = new ArrayList<>();
    /**
     * Stay 0 unless the six-argument constructor is used. search uses them both to choose a
     * provider and as the position passed to GeoPlace.
     */
    private double lat = 0, lng = 0;
    /**
     * Card labels that double as switch keys in list, loadTop, loadFull, tv, logo and text. A
     * card's behaviour is chosen by comparing against these exact strings.
     */
    private static final String SEARCH = "نمایش جستجوهای بیشتر",
            HISTORY = "نمایش آدرس های ذخیره شده",
            SAVE = "نمایش آدرس های ذخی ره شده";
    /**
     * IDs set on the list layout inside each card. text's click handler and search look a card up
     * through the activity by these IDs, so each card may appear only once on screen.
     */
    private static final int SAVE_LIST = 747472, HISTORY_LIST = 894772, SEARCH_LIST = 815872,
            SAMPLE_ID = 528338;


    /**
     * Converts every size from dp to pixels once, using ViewUtil.toPx, so the builder methods can
     * share the values.
     */
    public InitAddress(AddressActivity context, int type, String action, boolean isContactIncluded) {
        this.context = context;
        this.dimen = Utils.getDimen(context);
        this.margin = ViewUtil.toPx(10, context);
        this.type = type;
        this.action = action;
        this.toolbar_size = ViewUtil.toPx(45, context);
        this.sub = ViewUtil.toPx(20, context);
        this.big_margin = ViewUtil.toPx(60, context);
        this.field_size = ViewUtil.toPx(48, context);
        // Logo side is 11/30 of the row height. At density 1 field_size is 48 px, and 11 × 48 / 30
        // = 17.6, which truncates to 17.
        this.logo_size = (int) (11f * field_size / 30);
        this.base = context.getResources().getColor(R.color.base);
        this.color = context.getResources().getColor(AppmodeUtil.getToolbarColor());
        this.isContactIncluded = isContactIncluded;
        geoPlace = new GeoPlaceCedar(context);
        geoPlaceGoogle = new GeoPlace(isContactIncluded, context);
    }

    /**
     * Same setup as the four-argument constructor, but it keeps the given position, so searches
     * near the fixed point can take the GeoPlaceCedar branch.
     */
    public InitAddress(AddressActivity context, int type, String action, boolean isContactIncluded, double lat, double lng) {
        this.context = context;
        this.dimen = Utils.getDimen(context);
        this.margin = ViewUtil.toPx(10, context);
        this.type = type;
        this.action = action;
        this.toolbar_size = ViewUtil.toPx(45, context);
        this.sub = ViewUtil.toPx(20, context);
        this.big_margin = ViewUtil.toPx(60, context);
        this.field_size = ViewUtil.toPx(48, context);
        this.logo_size = (int) (11f * field_size / 30);
        this.base = context.getResources().getColor(R.color.base);
        this.color = context.getResources().getColor(AppmodeUtil.getToolbarColor());
        this.isContactIncluded = isContactIncluded;
        this.lat = lat;
        this.lng = lng;
        geoPlace = new GeoPlaceCedar(context);
        geoPlaceGoogle = new GeoPlace(isContactIncluded, context);
    }

    /**
     * Returns a RelativeLayout root holding the progress view and a vertical column: header bar,
     * search card, then the scroll view wrapping box. Fields box and progressView are assigned
     * here, so setData fails if it is called first.
     */
    public View getView() {

        RelativeLayout frame = new RelativeLayout(context);
        frame.setLayoutParams(new CoordinatorLayout.LayoutParams(-1, -1));
        frame.setBackgroundColor(base);

        progressView = new ProgressView(context, frame, dimen, toolbar_size + margin);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));

        NestedScrollView view = new NestedScrollView(context);
        view.setHorizontalScrollBarEnabled(false);
        view.setVerticalScrollBarEnabled(false);
        view.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));

        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        // box stays empty until addList runs after both requests succeed.
        view.addView(box);

        layout.addView(header());
        layout.addView(toolbar());
        layout.addView(view);

        frame.addView(layout);
        return frame;
    }

    /**
     * Coloured top bar taken from AppmodeUtil, with zero content insets so the back button sits
     * flush. Elevation is set only on Lollipop and newer, where the API exists.
     */
    private View header() {

        Toolbar toolbar = new Toolbar(context);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            toolbar.setElevation(8f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, toolbar_size);
        toolbar.setLayoutParams(lp);
        toolbar.addView(back());
        toolbar.addView(titles());
        return toolbar;
    }

    private View titles() {

        Text text = new Text(context);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER;
        text.setLayoutParams(lp);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        text.setSingleLine();
        // The title depends only on whether action is null, not on type.
        if (action == null)
            text.setText("آدرس ها");
        else
            text.setText("جستجو و انتخاب آدرس");
        return text;
    }

    /**
     * Square back button, toolbar_size on each side, aligned right and rotated 180 degrees; it
     * delegates to the activity's onBackPressed.
     */
    private View back() {

        AppButton button = new AppButton(context);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        lp.gravity = Gravity.RIGHT;
        button.setLayoutParams(lp);
        button.setRotation(180);
        button.setResource(R.mipmap.backspace_black);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onBackPressed();
            }
        });
        return button;
    }

    /**
     * White card under the header that holds the navigation icon and the title view (label or
     * search field). Side and top margins are 10 dp and the bottom margin is 1 dp.
     */
    private View toolbar() {
        CardView cardView = new CardView(context);
        cardView.setCardBackgroundColor(Color.WHITE);
        cardView.setCardElevation(6f);
        cardView.setRadius(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(margin, margin, margin, ViewUtil.toPx(1, context));
        cardView.setLayoutParams(lp);
        Toolbar toolbar = new Toolbar(context);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        FrameLayout.LayoutParams frameLayout = new FrameLayout.LayoutParams(-1, toolbar_size);
        toolbar.setLayoutParams(frameLayout);
        toolbar.addView(navigation());
        toolbar.addView(title());
        cardView.addView(toolbar);
        return cardView;
    }

    /**
     * Builds one card per label, in the given order, so addList's array decides the stacking
     * order.
     */
    private View list(String[] data) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        for (String string : data) {
            layout.addView(list(string));
        }
        return layout;
    }

    /**
     * Builds a card whose inner layout gets its ID from the label. Any label other than SEARCH or
     * HISTORY falls to SAVE_LIST. Every card starts collapsed, because loadTop receives a null
     * tag.
     */
    private View list(String string) {
        CardView cardView = new CardView(context);
        cardView.setCardBackgroundColor(Color.WHITE);
        cardView.setCardElevation(2f);
        cardView.setRadius(0);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(margin, margin, margin, margin);
        cardView.setLayoutParams(lp);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
        switch (string) {
            case SEARCH:
                layout.setId(SEARCH_LIST);
                break;
            case HISTORY:
                layout.setId(HISTORY_LIST);
                break;
            default:
                layout.setId(SAVE_LIST);
                break;
        }
        loadTop(layout, string, null);
        cardView.addView(layout);
        return cardView;
    }

    /**
     * Fills a card in its collapsed form. Non-search cards get a header strip, at most three rows
     * and a footer, or only addSample when listModel is null. The search card shows at most three
     * results, with header and footer only when there are results.
     */
    private void loadTop(LinearLayout layout, String string, Object object) {
        if (!string.equals(SEARCH)) {
            if (listModel != null) {
                layout.addView(headerSub());
                // The budget of three is shared by both loops. With 2 preferred and 5 saved
                // addresses, the card shows 2 bookmark rows and then 1 saved row.
                int max = 3;
                if (listModel.getPreferred_addresses() != null && listModel.getPreferred_addresses().length > 0) {
                    for (AddressListModel.AddressModel addressModel : listModel.getPreferred_addresses()) {
                        // check runs the candidate against the preferred list itself, so a
                        // preferred entry passes when its own coordinates and name match.
                        if (check(addressModel) && max > 0) {
                            max--;
                            layout.addView(field(string, addressModel, true));
                        }
                    }
                }

                if (listModel.getSaved_addresses() != null && listModel.getSaved_addresses().length > 0) {
                    for (AddressListModel.AddressModel addressModel : listModel.getSaved_addresses()) {
                        // Saved addresses that also appear in the preferred list are skipped, so
                        // an address is not drawn twice in the short view.
                        if (!check(addressModel) && max > 0) {
                            max--;
                            layout.addView(field(string, addressModel, false));
                        }
                    }
                }

                // Callers pass a null object here, so the footer reads as a show-all control and
                // expands the card on click.
                layout.addView(text(string, object));
            } else {
                addSample(layout, string);
            }
        } else {
            // max is decremented before the test, so only three results show. With five results
            // max goes 3, 2, 1, 0, -1, and the first three rows are added.
            int max = 4;
            if (search_list.size() > 0) {
                layout.addView(headerSub());
            }
            for (AddressListModel.AddressModel addressModel : search_list) {
                max--;
                if (max > 0)
                    layout.addView(field(SEARCH, addressModel, false));
            }
            // With no results the card draws neither header strip nor footer.
            if (search_list.size() == 0) {
                addSample(layout, string);
            } else {
                layout.addView(text(string, object));
            }
        }


    }

    /**
     * Coloured strip `sub` pixels high with half a margin below it, drawn at the top of a card's
     * rows.
     */
    private View headerSub() {
        View view = new View(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setElevation(5);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, sub);
        lp.bottomMargin = margin / 2;
        view.setLayoutParams(lp);
        view.setBackgroundResource(AppmodeUtil.getColor2());
        return view;
    }

    /**
     * Fills a card in its expanded form. Every preferred and saved entry is drawn, with no limit
     * and no check filter, so an address in both lists appears once in each group. In the
     * non-search branch the footer is added even when listModel is null.
     */
    private void loadFull(LinearLayout layout, String string, Object object) {
        if (!string.equals(SEARCH)) {
            if (listModel != null) {
                layout.addView(headerSub());
                if (listModel.getPreferred_addresses() != null && listModel.getPreferred_addresses().length > 0) {
                    for (AddressListModel.AddressModel addressModel : listModel.getPreferred_addresses()) {
                        layout.addView(field(string, addressModel, true));
                    }
                }

                if (listModel.getSaved_addresses() != null && listModel.getSaved_addresses().length > 0) {
                    for (AddressListModel.AddressModel addressModel : listModel.getSaved_addresses()) {
                        layout.addView(field(string, addressModel, false));
                    }
                }
            } else {
                addSample(layout, string);
            }
            layout.addView(text(string, object));
        } else {
            if (search_list.size() > 0) {
                layout.addView(headerSub());
            }
            for (AddressListModel.AddressModel addressModel : search_list) {
                layout.addView(field(string, addressModel, false));
            }
            if (search_list.size() == 0) {
                addSample(layout, string);
            } else {
                layout.addView(text(string, object));
            }
        }


    }

    private void addSample(LinearLayout linearLayout, String string) {
    }

    /**
     * One row, field_size high, tagged with its model so the overlay can hand it to sendResult.
     * The overlay from clickable is added last, so it lies on top of the other children and takes
     * taps for the whole row.
     */
    private View field(String type, AddressListModel.AddressModel model, boolean isBookmark) {
        final RelativeLayout layout = new RelativeLayout(context);
        layout.setTag(model);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-1, field_size));
        if (action == null)
            layout.addView(checkBox(model));

        layout.addView(line());
        layout.addView(logo(type, model, isBookmark));
        layout.addView(tvBox(type, model, isBookmark));
        layout.addView(clickable(layout));
        return layout;
    }

    /**
     * Pre-checked when the model matches a preferred address. It is made non-focusable and
     * non-clickable so taps reach the row overlay, and it is invisible while still holding the
     * state that setFavorite flips.
     */
    private View checkBox(AddressListModel.AddressModel model) {
        AppCompatCheckBox view = new AppCompatCheckBox(context);
        view.setId(CHECK_BOX_ID);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-2, -2);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.leftMargin = margin;
        view.setLayoutParams(lp);
        view.setChecked(check(model));
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setClickable(false);
        view.setVisibility(View.INVISIBLE);
        return view;
    }

    /**
     * Matches by exact double equality of lat and lng plus equal names against each preferred
     * entry; returns false when there is no preferred list. It reads listModel without a null
     * check, which holds because rows are built only after listModel is set.
     */
    private boolean check(AddressListModel.AddressModel addressModel) {
        if (listModel.getPreferred_addresses() != null) {
            for (AddressListModel.AddressModel preferred : listModel.getPreferred_addresses()) {
                if (preferred.getLat() == addressModel.getLat() &&
                        preferred.getLng() == addressModel.getLng() &&
                        preferred.getName().equals(addressModel.getName()))
                    return true;
            }
            return false;
        } else
            return false;
    }

    /**
     * Full-size transparent overlay that gets ViewUtil's background and routes taps by mode:
     * toggle the checkbox in browse mode, otherwise return the row's tagged model.
     */
    private View clickable(final RelativeLayout layout) {
        View view = new View(context);
        view.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        ViewUtil.setBackground(view, context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action == null) {
                    setFavorite(layout);
                } else {
                    context.sendResult((AddressListModel.AddressModel) layout.getTag());
                }
            }
        });
        return view;
    }

    /**
     * Flips only the checkbox's visual state; nothing here sends the change anywhere.
     */
    private void setFavorite(RelativeLayout layout) {
        AppCompatCheckBox checkBox = layout.findViewById(CHECK_BOX_ID);
        checkBox.setChecked(!checkBox.isChecked());
    }

    /**
     * Text column placed between the logo, whose ID 8005 is set in logo, and the checkbox. The ID
     * literal here must stay equal to the one in logo. A null model produces a single placeholder
     * line.
     */
    private View tvBox(String type, AddressListModel.AddressModel model, boolean isBookmark) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, -2);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.LEFT_OF, 8005);
        lp.addRule(RelativeLayout.RIGHT_OF, CHECK_BOX_ID);
        lp.setMargins(margin, 0, 0, 0);
        layout.setLayoutParams(lp);
        if (model == null) {
            layout.addView(tv(type, true, null, isBookmark));
        } else {
            layout.addView(tv(type, true, model, isBookmark));
            layout.addView(tv(type, false, model, isBookmark));
        }
        return layout;
    }

    /**
     * Chooses one line of row text from the card label, the line (first when isBigger), the
     * bookmark flag and the model's type 4 or 5. A placeholder string fills in when the needed
     * field is null.
     */
    private View tv(String type, boolean isBigger, AddressListModel.AddressModel model, boolean isBookmark) {
        Text text = new Text(context);
        text.setSingleLine();
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        text.setGravity(Gravity.RIGHT);
        if (model == null) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            text.setText("...");
        } else {
            // First line is dark grey at 12 dip; the else branch gives the second line in grey at
            // 11 dip.
            if (isBigger) {
                text.setTextColor(Color.DKGRAY);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                // The default branch covers the SEARCH card and any other label. On the HISTORY
                // card, bookmark rows show the stored name and other rows show the geo object's
                // known name.
                switch (type) {
                    case HISTORY:
                        if (isBookmark) {
                            text.setText(model.getName());
                        } else {
                            if (model.getGeo_obj() != null && model.getGeo_obj().getKnownName() != null)
                                text.setText(model.getGeo_obj().getKnownName());
                            else
                                text.setText("آدرس ندارد");
                        }
                        break;
                    case SAVE:
                        if (model.getName() == null)
                            text.setText("نام ندارد");
                        else
                            text.setText(model.getName());
                        break;
                    default:
                        // Types 4 and 5 both show the name on the first line and differ only on
                        // the second.
                        if (model.getType() == 4) {
                            if (model.getName() == null)
                                text.setText("نام ندارد");
                            else
                                text.setText(model.getName());
                        } else if (model.getType() == 5) {
                            if (model.getName() == null)
                                text.setText("نام ندارد");
                            else
                                text.setText(model.getName());
                        } else {
                            if (model.getGeo_obj() != null && model.getGeo_obj().getKnownName() != null)
                                text.setText(model.getGeo_obj().getKnownName());
                            else
                                text.setText("آدرس ندارد");
                        }
                }
            } else {
                text.setTextColor(Color.GRAY);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                switch (type) {
                    case HISTORY:
                        if (isBookmark) {
                            if (model.getGeo_obj() != null && model.getGeo_obj().getAddress() != null)
                                text.setText(model.getGeo_obj().getAddress());
                            else
                                text.setText("آدرس ندارد");
                        } else {
                            // When geo_obj exists but has neither city nor sub-locality, no branch
                            // sets text and the line stays empty.
                            if (model.getGeo_obj() == null) {
                                text.setText("آدرس ندارد");
                            } else if (model.getGeo_obj().getCity() != null && model.getGeo_obj().getSubLocality() != null) {
                                // A city and a sub-locality are joined with a comma and a space,
                                // producing "city، sub-locality".
                                text.setText(model.getGeo_obj().getCity() + "، " + model.getGeo_obj().getSubLocality());
                            } else if (model.getGeo_obj().getCity() != null) {
                                text.setText(model.getGeo_obj().getCity() + "، " + "آدرس");
                            } else if (model.getGeo_obj().getSubLocality() != null) {
                                text.setText(model.getGeo_obj().getSubLocality());
                            }
                        }
                        break;
                    case SAVE:
                        if (model.getGeo_obj() != null && model.getGeo_obj().getKnownName() != null) {
                            // The phone is appended after a spaced separator only when present,
                            // giving "known name   |    phone".
                            if (model.getPhone() == null)
                                text.setText(model.getGeo_obj().getKnownName());
                            else
                                text.setText(model.getGeo_obj().getKnownName() + "   |    " + model.getPhone());
                        } else
                            text.setText("آدرس ندارد");
                        break;
                    default:
                        // Type 4 rows show only the phone on the second line.
                        if (model.getType() == 4) {
                            if (model.getPhone() == null)
                                text.setText("شماره ندارد");
                            else
                                text.setText(model.getPhone());
                        } else if (model.getType() == 5) {
                            if (model.getGeo_obj() != null && model.getGeo_obj().getKnownName() != null) {
                                if (model.getPhone() == null)
                                    text.setText(model.getGeo_obj().getKnownName());
                                else
                                    text.setText(model.getGeo_obj().getKnownName() + "   |    " + model.getPhone());
                            } else
                                text.setText("آدرس ندارد");
                        } else {
                            // Search results of other types show the full address, or an empty
                            // line when it is missing.
                            if (model.getGeo_obj() != null && model.getGeo_obj().getAddress() != null)
                                text.setText(model.getGeo_obj().getAddress());
                            else
                                text.setText("");
                        }
                }
            }
        }
        return text;
    }

    /**
     * Square icon, logo_size on each side, at the right edge and vertically centred. The local
     * margin hides the field of the same name. At density 1 it is (60 − 17) / 3 = 14.33, truncated
     * to 14 px on each side.
     */
    private View logo(String type, AddressListModel.AddressModel model, boolean isBookmark) {

        int margin = (int) ((big_margin - logo_size) * 1f / 3);

        View view = new View(context);
        view.setId(8005);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(logo_size, logo_size);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(lp);
        // HISTORY picks a bookmark icon for bookmark rows and a different icon otherwise. SAVE
        // always shows a bookmark, and SEARCH uses a contact icon only for type 4. A label outside
        // these three cases gets no background.
        switch (type) {
            case HISTORY:
                if (isBookmark) {
                    view.setBackgroundResource(R.drawable.bookmark_full);
                } else {
                    view.setBackgroundResource(R.mipmap.sefareshat);
                }
                break;
            case SAVE:
                view.setBackgroundResource(R.drawable.bookmark_full);
                break;
            case SEARCH:
                if (model == null) {
                    view.setBackgroundResource(R.drawable.bookmark_full);
                } else {
                    if (model.getType() == 4)
                        view.setBackgroundResource(R.mipmap.contact);
                    else if (model.getType() == 5)
                        view.setBackgroundResource(R.drawable.bookmark_full);
                    else
                        view.setBackgroundResource(R.drawable.bookmark_full);
                }
                break;
        }


        return view;
    }

    /**
     * One-dp divider along the row's bottom. Its right margin of big_margin stops it before the
     * logo column.
     */
    private View line() {
        View view = new View(context);
        view.setBackgroundColor(Color.LTGRAY);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(-1, ViewUtil.toPx(1, context));
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.rightMargin = big_margin;
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Footer row of a card. A null tag gives a show-all label that expands the card on click; a
     * non-null tag gives the other label and collapses it. The label removes the shared leading
     * word from the card label and puts a new word before it.
     */
    private View text(final String string, Object tag) {
        // For the search card this records the mode: null means collapsed and "" means expanded.
        // search uses it to redraw results in the same mode.
        if (string.equals(SEARCH))
            current_search_tag = (String) tag;
        Text text = new Text(context);
        text.setTag(tag);
        text.setTextColor(Color.DKGRAY);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setSingleLine();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, field_size);
        text.setLayoutParams(lp);
        text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        if (tag == null) {
            String s = string.replace("نمایش ", "");
            text.setText("نمایش همه " + s);
        } else {
            String s = string.replace("نمایش ", "");
            text.setText("نمایش گزینشی " + s);
        }
        ViewUtil.setBackground(text, context);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card's list layout is found through the activity by its fixed ID, so this
                // works only while the card is attached to the activity's view tree.
                if (view.getTag() == null) {
                    switch (string) {
                        case HISTORY:
                            expand(context.findViewById(HISTORY_LIST), string);
                            break;
                        case SEARCH:
                            expand(context.findViewById(SEARCH_LIST), string);
                            break;
                        case SAVE:
                            expand(context.findViewById(SAVE_LIST), string);
                            break;
                    }
                } else {
                    switch (string) {
                        case HISTORY:
                            collapse(context.findViewById(HISTORY_LIST), string);
                            break;
                        case SEARCH:
                            collapse(context.findViewById(SEARCH_LIST), string);
                            break;
                        case SAVE:
                            collapse(context.findViewById(SAVE_LIST), string);
                            break;
                    }
                }
            }
        });
        // Right padding of big_margin lines the footer text up with the row text past the logo
        // column.
        text.setPadding(margin, 0, big_margin, 0);
        return text;
    }

    /**
     * Rebuilds the card from scratch in short form; passing a null tag turns the footer back into
     * the expand control.
     */
    private void collapse(LinearLayout layout, String string) {
        layout.removeAllViews();
        loadTop(layout, string, null);
    }

    /**
     * Rebuilds the card in full form; the "" tag makes the footer collapse the card and, for the
     * search card, sets current_search_tag to "".
     */
    private void expand(LinearLayout layout, String string) {
        layout.removeAllViews();
        loadFull(layout, string, "");
    }

    /**
     * Shared between title and afterTextChanged. In pick mode it holds the AppCompatEditText that
     * receives typing.
     */
    private TextView text;

    /**
     * Browse mode gets a fixed label. Pick mode gets an edit field styled by ViewUtil.set that
     * reports changes to this object.
     */
    private View title() {
        if (action == null) {
            text = new Text(context);
            text.setText("آدرس های ذخیره شده");
        } else {
            text = new AppCompatEditText(context);
            ViewUtil.set(text, context);
            if (type == InitPanel.SELECT_Destination)
                text.setHint("جستجوی آدرس مقصد");
            else if (type == InitPanel.SELECT_Source)
                text.setHint("جستجوی آدرس مبدأ");
            else
                text.setHint("جستجوی آدرس");
            text.setHint("آدرس مورد نظر خود را اینجا جستجو کنید...");
        }
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(-1, -2);
        int margin = ViewUtil.toPx(5, context);
        lp.setMargins(margin, 0, margin, 0);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        text.setLayoutParams(lp);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        text.setSingleLine();
        text.setGravity(Gravity.RIGHT);
        text.setTextColor(Color.DKGRAY);
        text.setHintTextColor(Color.GRAY);
        text.setSingleLine();
        text.setBackgroundResource(R.color.transparent);
        // Only the edit field gets the watcher, so search never runs in browse mode.
        if (action != null)
            text.addTextChangedListener(this);
        return text;
    }

    /**
     * Icon a third of the toolbar height on each side. In browse mode its background becomes
     * transparent, so it keeps its space but shows nothing.
     */
    private View navigation() {
        View button = new View(context);
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(toolbar_size / 3, toolbar_size / 3);
        lp.gravity = Gravity.RIGHT;
        lp.setMargins(0, 0, margin, 0);
        button.setLayoutParams(lp);
        button.setBackgroundResource(R.mipmap.ic_action_search);
        if (action == null)
            button.setBackgroundResource(R.color.transparent);
        return button;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {

        if (editable.length() == 0)
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        else
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

        // "ab" (2 characters) calls search(null) and clears the results, while "abc" sends a
        // query. Every further keystroke at three or more characters sends another request.
        if (editable.length() < 3) {
            search(null);
        } else
            search(editable.toString());

    }

    /**
     * Finds the search card through the activity and returns at once when it is absent, as in
     * browse mode or before addList has run.
     */
    private void search(String string) {
        final LinearLayout layout = context.findViewById(SEARCH_LIST);
        if (layout == null) return;
        // The tag holds the latest query. After search(null) it is null, so every pending reply
        // fails the equals check and is dropped.
        layout.setTag(string);

        // Clearing redraws the card with an empty list, so only addSample runs; the collapsed or
        // expanded mode comes from current_search_tag.
        if (string == null) {
            layout.removeAllViews();
            if (search_list != null)
                search_list.clear();

            if (current_search_tag == null)
                loadTop(layout, SEARCH, current_search_tag);
            else
                loadFull(layout, SEARCH, current_search_tag);

        } else {

            // Routes the query by distance from a fixed point: under 20000 m (20 km) it goes to
            // GeoPlaceCedar, otherwise to GeoPlace with the current position. With the
            // four-argument constructor lat and lng stay 0, which lies thousands of kilometres
            // from that point, so those searches always take the GeoPlace branch.
            final double disFromTehran = distance(lat, lng, 35.700938, 51.391169);
            if (disFromTehran < 20000) {

                geoPlace.run(listModel, string, new GeoPlaceCedar.FindPlaces() {
                    @Override
                    public void onFind(ArrayList<AddressListModel.AddressModel> list) {
                        // Results replace the previous list rather than being appended, and the
                        // card is redrawn from scratch. A late reply for an older query than the
                        // card's tag is dropped.
                        if (!string.equals(layout.getTag()))
                            return;
                        // Results are handed to loadTop and loadFull through the search_list
                        // field, not as an argument.
                        search_list.clear();
                        search_list.addAll(list);


                        layout.removeAllViews();
                        if (current_search_tag == null)
                            loadTop(layout, SEARCH, current_search_tag);
                        else
                            loadFull(layout, SEARCH, current_search_tag);
                        Log.d("Map", String.valueOf(disFromTehran) + "From Cedar");
                    }

                    @Override
                    public void onError(String string) {

                    }
                });

            } else {
                // Passes lat and lng as the search position. With the four-argument constructor
                // this is 0, 0.
                geoPlaceGoogle.run(listModel, string, new LatLng(lat, lng), new GeoPlace.FindPlaces() {
                    @Override
                    public void onFind(ArrayList<AddressListModel.AddressModel> list) {
                        if (!string.equals(layout.getTag()))
                            return;
                        search_list.clear();
                        search_list.addAll(list);

                        layout.removeAllViews();
                        if (current_search_tag == null)
                            loadTop(layout, SEARCH, current_search_tag);
                        else
                            loadFull(layout, SEARCH, current_search_tag);
                        Log.d("Map", String.valueOf(disFromTehran) + "From Google");
                    }

                    @Override
                    public void onError(String string) {

                    }
                });
            }
        }
    }

    /**
     * Haversine distance: a is the squared half-chord, c the central angle in radians, and the
     * radius in miles times 1609 gives metres, narrowed to float before return. Points one degree
     * of latitude apart give c ≈ 0.017453, 3958.75 × c ≈ 69.09 miles, about 111,170 m.
     */
    public double distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        return (float) (distance * meterConversion);
    }

    /**
     * Two-step load. The first request fills listModel, and getOther then replaces its preferred
     * addresses before the cards are drawn. Progress code 13 shows during a request, onError
     * switches to 12 and passes the error to ErrorUtil.classify, and onInternet switches to 14.
     */
    public void setData() {
        // Once getOther has started, a call here skips the first request and repeats only the
        // second.
        if (isFaved) {
            getOther();
        } else {
            // Old cards are removed before the full reload so addList does not stack new cards on
            // them.
            box.removeAllViews();
            progressView.setInterface(this);
            progressView.showProgress(13);
            new Rest(context).getAddresses(UserInstance.getUser(context), new RestInterface() {
                @Override
                public void onResponse(final String s) {
                    try {
                        // Any exception while parsing or continuing is logged with the raw
                        // response and then routed to onError(null), so the retry path handles bad
                        // data too.
                        listModel = new Gson().fromJson(s, AddressListModel.class);
                        progressView.hideProgress();
                        getOther();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.log("getAddresses", e.getMessage(), context);
                        LogUtils.log("getAddresses", s, context);
                        onError(null);
                    }
                }

                @Override
                public void onError(String e) {
                    progressView.showProgress(12);
                    ErrorUtil.classify(e, progressView);
                }

                @Override
                public void onInternet() {
                    progressView.showProgress(14);
                }
            }, isFaved);
        }
    }

    /**
     * Second request, always sent with isFaved true. It sets the flag first, so a retry after its
     * failure goes straight back here.
     */
    private void getOther() {
        isFaved = true;
        progressView.setInterface(this);
        progressView.showProgress(13);
        new Rest(context).getAddresses(UserInstance.getUser(context), new RestInterface() {
            @Override
            public void onResponse(final String s) {
                try {
                    // Creates an empty model when no first response exists, so the preferred list
                    // has somewhere to go.
                    if (listModel == null) {
                        listModel = new AddressListModel();
                    }
                    // The response must be a JSON array of address objects; it replaces whatever
                    // preferred list the first response held.
                    listModel.setPreferred_addresses(new Gson().fromJson(s, AddressListModel.AddressModel[].class));
                    progressView.hideProgress();
                    addList();
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.log("getAddresses", e.getMessage(), context);
                    LogUtils.log("getAddresses", s, context);
                    onError(null);
                }
            }

            @Override
            public void onError(String e) {
                progressView.showProgress(12);
                ErrorUtil.classify(e, progressView);
            }

            @Override
            public void onInternet() {
                progressView.showProgress(14);
            }
        }, isFaved);
    }

    /**
     * Suppose the first request succeeds and the second fails. isFaved is already true, so retry
     * calls setData, which calls getOther and repeats only the second request.
     */
    @Override
    public void onRetry() {
        setData();
    }


    /**
     * Fades box in over 450 ms with no repeat, then appends cards. Browse mode gets only the
     * history card, and pick mode gets the search card above it.
     */
    private void addList() {
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(450);
        alpha.setRepeatCount(0);
        box.startAnimation(alpha);
        if (action == null)
            box.addView(list(new String[]{HISTORY}));
        else
            box.addView(list(new String[]{SEARCH, HISTORY}));
    }

    /**
     * Null until a search footer is built. It is then null while the search card is collapsed and
     * "" while it is expanded.
     */
    private String current_search_tag;
}
