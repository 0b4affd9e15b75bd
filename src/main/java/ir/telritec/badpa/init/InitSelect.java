/*
 * Builds the address-picking screen in code and drives it from the map. getView lays out a
 * full-screen map frame, a toolbar and a search card, and setMap then loads a map fragment into
 * that frame, so getView's result must be attached to the activity first. Once the map is ready, a
 * location fix (or the default location after a timeout) centres the camera. Each time the camera
 * settles, its target is stored in the activity's latLng and reverse-geocoded into the card's
 * text. While a lookup runs, the class itself is posted as a Runnable that cycles loading dots,
 * and the resolved GeoLocationModel goes into the activity's model field, which is cleared
 * whenever the map is dragged or a new lookup starts.
 */
package ir.telritec.badpa.init;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.rest.GeoCoder;
import ir.telritec.badpa.rest.GeoCoder.FindLocation;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.GetGeolocation;
import ir.telritec.badpa.util.GetGeolocation.Detect;
import ir.telritec.badpa.util.MapHelper;
import ir.telritec.badpa.util.MapStateUtil;
import ir.telritec.badpa.util.TouchableMapFragment;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

public class InitSelect implements OnMapReadyCallback, OnClickListener, Detect, OnMyLocationChangeListener,
        Runnable, RequestActivity.CameraCallBack, GoogleMap.OnCameraChangeListener {

    /**
     * Set only by the first non-null map passed to onMapReady; onCameraIdle reads the camera
     * target from it.
     */
    public GoogleMap googleMap;
    private float[] dimen;
    private SelectActivity context;
    /**
     * Null until the first location arrives; the first non-null value recentres the map, later
     * ones only replace it, and showPopUp and the location button read it.
     */
    private Location currentLocation;
    public int toolbar_size;
    private int button_size;
    public int margin;
    /**
     * Id given to the map container in map(), used both as the fragment's container id in setMap
     * and to find that container again in onMapReady.
     */
    private static final int MAP_FRAME_ID = 15488899;
    public RelativeLayout marker;
    private TouchableMapFragment fragment;
    /**
     * Shared by load and run, so removeCallbacks(this) in load cancels the pending dot animation
     * that run keeps reposting.
     */
    private Handler handler = new Handler();
    private Text text;
    /**
     * Current frame of the loading animation; run advances it from one to two to three dots and
     * back to one.
     */
    private String current_progress = "•••";
    private GeoCoder geoCoder;

    /**
     * These ids let the text field in textInput place itself between the search icon and the logo
     * through RelativeLayout rules.
     */
    private static final int SEARCH_ID = 222555558;
    private static final int LOGO_ID = 12222255;
    private static final int TOOLBAR_ID = 15489996;

    /**
     * Converts sizes to pixels once (a 60dp button side, an 8dp shared margin and the toolbar
     * height) so the view builders can reuse them.
     */
    public InitSelect(SelectActivity context) {
        MapHelper.setLocale(context);
        this.context = context;
        this.dimen = Utils.getDimen(context);
        toolbar_size = ViewUtil.toolbarSize(context);
        button_size = ViewUtil.toPx(60, context);
        geoCoder = new GeoCoder(context);
        margin = ViewUtil.toPx(8, context);
    }

    public View getView() {
        RelativeLayout root = new RelativeLayout(context);
        // Also creates the activity's progressView on this root; fillData later shows loading,
        // error and no-internet states through it.
        context.progressView = new ProgressView(context, root, dimen, 0);
        root.setBackgroundResource(R.color.base);
        root.setLayoutParams(new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT));

        // Children are added map, toolbar, box, so each later one draws over the map.
        root.addView(map());
        root.addView(toolbar());
        root.addView(box());

        return root;
    }

    private View box() {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation 9 sits above the toolbar's 8, so on Lollipop and later the card box draws
            // over the toolbar it overlaps.
            box.setElevation(9);
        }
        CardView cardView = new CardView(context);
        cardView.setCardElevation(6);
        cardView.setRadius(0);

        LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The top margin is toolbar_size minus margin, so the card starts margin pixels above the
        // toolbar's bottom edge; with the 8dp margin that is an 8dp overlap.
        params.setMargins(margin, toolbar_size - margin, margin, ViewUtil.toPx(1, context));
        cardView.setLayoutParams(params);

        LinearLayout cardLayout = new LinearLayout(context);
        cardLayout.setOrientation(LinearLayout.VERTICAL);
        cardLayout.addView(text());
        cardView.addView(cardLayout);

        box.addView(cardView);

        return box;
    }

    private View search() {
        int margin = ViewUtil.toPx(10, context);
        int toolbarSize = ViewUtil.toPx(40, context);
        View icon = new View(context);
        icon.setId(SEARCH_ID);
        // The icon side is two thirds of a 40dp bar, e.g. 80 by 80 pixels when 40dp is 120 pixels;
        // the 0.7 scale below shrinks only its drawing, not its layout size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (4f * toolbarSize / 6f),
                (int) (4f * toolbarSize / 6f));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.setMargins(margin, 0, margin, 0);
        icon.setLayoutParams(layoutParams);
        icon.setBackgroundResource(R.mipmap.ic_action_search);
        // Not clickable, so taps on the icon fall through to the row built in text() and open the
        // address search.
        icon.setClickable(false);
        icon.setFocusable(false);
        icon.setScaleY(0.7f);
        icon.setScaleX(0.7f);
        return icon;
    }

    private View text() {
        int toolbarSize = ViewUtil.toPx(40, context);
        RelativeLayout layout = new RelativeLayout(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setMinimumHeight(toolbarSize);
        layout.addView(logo());
        layout.addView(textInput());
        layout.addView(search());


        ViewUtil.setBackground(layout, context);
        // The whole row acts as one button that opens the address search.
        layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopUp();
            }
        });

        return layout;
    }

    private View textInput() {

        int margin = ViewUtil.toPx(10, context);
        int padding = ViewUtil.toPx(2, context);

        // Kept in the field so fillData and run can later write the address or the loading dots
        // into it.
        text = new Text(context);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // RelativeLayout resolves these id rules once all children are in place, so textInput can
        // be added before search() in text().
        layoutParams.addRule(RelativeLayout.LEFT_OF, LOGO_ID);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, SEARCH_ID);
        layoutParams.setMargins(margin, padding, margin, padding);

        text.setLayoutParams(layoutParams);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setSingleLine(false);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextColor(Color.DKGRAY);
        text.setGravity(Gravity.RIGHT);
        text.setText("جستجوی آدرس");

        return text;
    }

    /**
     * Opens address search centred on the last known location, filled by onMyLocationChange, or on
     * the default location until then. Request code 421 marks this result for the activity.
     */
    private void showPopUp() {
        Location location = currentLocation != null ? currentLocation : MapHelper.getDefaultLocation();
        Intent intent = new Intent(context, AddressActivity.class);
        intent.setAction(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("TYPE", 0);
        intent.putExtra("FLAG", false);
        intent.putExtra("LAT", location.getLatitude());
        intent.putExtra("LONG", location.getLongitude());
        context.startActivityForResult(intent, AddressActivity.REQUEST_CODE);
    }

    private View logo() {

        int toolbarSize = ViewUtil.toPx(40, context);
        int margin = ViewUtil.toPx(10, context);

        View logo = new View(context);
        logo.setId(LOGO_ID);
        // Width is three eighths of a 40dp bar and height keeps a 545 to 400 ratio; with 40dp at
        // 120 pixels, width is 45 and height is (int)(545 × 45 / 400) = 61.
        int width = (int) (3f * toolbarSize / 8f);
        int height = (int) (545f * width / 400f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = margin;
        logo.setLayoutParams(layoutParams);
        // Like the search icon, not clickable, so touches reach the parent row.
        logo.setClickable(false);
        logo.setFocusable(false);
        logo.setBackgroundResource(AppmodeUtil.getSelectResource());
        return logo;
    }


    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(TOOLBAR_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(8);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar.setLayoutParams(layoutParams);
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
        toolbar.addView(title());
        toolbar.addView(navigation());

        return toolbar;
    }

    private View map() {
        RelativeLayout view = new RelativeLayout(context);
        view.setId(MAP_FRAME_ID);
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);
        return view;
    }

    private View navigation() {
        AppButton image = new AppButton(context);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        params.gravity = Gravity.RIGHT;
        image.setLayoutParams(params);
        // The back icon is turned 180 degrees and pinned to the toolbar's right edge; tapping it
        // goes through the activity's onBackPressed.
        image.setRotation(180f);
        image.setResource(R.mipmap.backspace_black);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                context.onBackPressed();
            }
        });
        return image;
    }

    private View title() {
        Text text = new Text(context);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        text.setLayoutParams(params);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        text.setTextColor(Color.WHITE);
        text.setSingleLine(false);
        text.setGravity(Gravity.CENTER);
        text.setText("ذخیره آدرس");

        return text;
    }

    /**
     * Must run after getView's root is in the activity, since the transaction targets the frame
     * with MAP_FRAME_ID; getMapAsync later hands the map to onMapReady.
     */
    public void setMap() {
        fragment = new TouchableMapFragment();
        FragmentTransaction fragTransaction = context.getSupportFragmentManager().beginTransaction();
        fragTransaction.add(MAP_FRAME_ID, fragment, "fragment_map");
        fragTransaction.commit();
        fragment.getMapAsync(this);
    }

    /**
     * Placed at the bottom right of the map frame; a tap runs onClick, which animates back to
     * currentLocation and does nothing before any location is known.
     */
    private View locationButton() {
        final AppButton locationButton = new AppButton(context, false);
        RelativeLayout.LayoutParams locationButtonLayout = new RelativeLayout.LayoutParams(button_size, button_size);
        locationButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        locationButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        locationButton.setLayoutParams(locationButtonLayout);
        locationButton.setResource(AppmodeUtil.getCurrentLocationResource());
        locationButton.setOnClickListener(this);
        locationButton.setScaleX(0.6f);
        locationButton.setScaleY(0.6f);
        return locationButton;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The guard keeps the setup below to a single run, even if onMapReady is delivered more
        // than once.
        if (googleMap != null && this.googleMap == null) {
            this.googleMap = googleMap;

            // findViewById finds this frame only because the view from map() is already part of
            // the activity's layout.
            RelativeLayout root = context.findViewById(MAP_FRAME_ID);
            root.addView(locationButton());

            // mapHelper must exist before getLocation, since location callbacks call updateCamera
            // on it.
            context.mapHelper = new MapHelper(context, googleMap, dimen, root);

            getLocation(3500);

            // Shows the default location at once so the map is not left at its initial camera
            // while waiting for a fix.
            if (currentLocation == null)
                context.mapHelper.updateCamera(MapHelper.getDefaultLocation(), false);

            googleMap.setOnCameraChangeListener(this);

            // Map touch and settle events feed onCameraMove and onCameraIdle; release and unsettle
            // events are ignored.
            new MapStateUtil(googleMap, fragment, context) {
                @Override
                public void onMapTouched() {
                    InitSelect.this.onCameraMove();
                }

                @Override
                public void onMapReleased() {
                }

                @Override
                public void onMapUnsettled() {
                }

                @Override
                public void onMapSettled() {
                    InitSelect.this.onCameraIdle();
                }
            };
            context.mapHelper.setMarker(0);
            context.checkData();
        }
    }

    /**
     * Starts a location lookup whose result comes back through onDetect. After time milliseconds
     * (3500 from onMapReady), it falls back to the default location if none has arrived and the
     * activity is still open.
     */
    private void getLocation(long time) {
        new GetGeolocation(context.initSelect, context);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Once this fallback sets currentLocation, a later real fix no longer recentres
                // the camera, because onMyLocationChange moves it only while currentLocation is
                // null.
                if (currentLocation == null && !context.isClosed) {
                    onMyLocationChange(MapHelper.getDefaultLocation());
                }
            }
        }, time);
    }

    @Override
    public void onMyLocationChange(Location location) {
        if (location != null) {
            // Only the first location moves the camera, without animation, and then resolves its
            // address directly instead of waiting for a settle event.
            if (currentLocation == null) {
                context.mapHelper.updateCamera(location, false);
                onCameraIdle();
            }
            currentLocation = location;
        }
    }

    @Override
    public void onClick(View v) {
        if (currentLocation != null)
            context.mapHelper.updateCamera(currentLocation, true);
    }

    @Override
    public void onDetect(Location location) {
        // Location results from GetGeolocation take the same path as map location changes.
        onMyLocationChange(location);
    }

    @Override
    public void onError() {

    }

    /**
     * Reverse-geocodes the point into the card's text; does nothing until textInput has created
     * the text view.
     */
    private void fillData(final LatLng latLng) {
        if (text != null) {
            // Cleared first so no address from an earlier point stays in the activity while this
            // one is looked up.
            context.model = null;
            // Retry repeats the lookup for the same point captured here, not for the current
            // camera target.
            context.progressView.setInterface(new ProgressView.RetryInterface() {
                @Override
                public void onRetry() {
                    fillData(latLng);
                }
            });
            load(true);
            geoCoder.run(latLng, new FindLocation() {
                @Override
                public void onCapture(GeoLocationModel model) {
                    // Resetting to three dots makes the next animation start at one dot, since run
                    // turns any other value into a single dot.
                    current_progress = "•••";
                    context.model = model;
                    // The animation is stopped before the address is written; otherwise its next
                    // tick would overwrite the address with dots.
                    load(false);
                    text.setText(model.getAddress());
                }

                @Override
                public void onError(String message) {
                    // Error and no-internet cases hand over to the progress view, whose retry runs
                    // fillData again.
                    context.progressView.showProgress(ProgressView.TYPE_ERROR);
                }

                @Override
                public void onInternet() {
                    context.progressView.showProgress(ProgressView.TYPE_INTERNET);
                }
            });
        }
    }

    /**
     * Always cancels a pending animation tick; with animate true it starts a new cycle at once,
     * with false it leaves the animation stopped.
     */
    public void load(boolean animate) {
        if (handler != null) {
            handler.removeCallbacks(this);
            if (animate)
                handler.postDelayed(this, 0);
        }
    }

    // Cycles the loading dots in the address field while the address is resolved
    @Override
    public void run() {
        // Stops without reposting once the activity reports it is closed, which ends the loop.
        if (!context.isClosed) {
            switch (current_progress) {
                case "•": {
                    current_progress = "••";
                }
                break;
                case "••": {
                    current_progress = "•••";
                }
                break;
                default: {
                    current_progress = "•";
                }
            }
            SpannableString progress = new SpannableString(current_progress);
            // The dots are drawn at 15dp through an AbsoluteSizeSpan whose dip flag is true.
            progress.setSpan(new AbsoluteSizeSpan(15, true), 0, progress.length(), 0);
            text.setText(progress);
            // Reposts itself every 700ms, so the dots cycle one, two, three until load cancels it.
            handler.postDelayed(this, 700);
        }
    }

    public void onAddressResult(AddressListModel.AddressModel model) {
        // A result whose latitude and longitude add up to zero, such as 0,0, is ignored and the
        // map stays where it is.
        if ((model.getLng() + model.getLat()) != 0) {
            // The chosen point is stored in the activity's latLng before the map helper moves the
            // camera.
            context.latLng = new LatLng(model.getLat(), model.getLng());
            context.mapHelper.updateCamera(0, false);
        }
    }

    @Override
    public void onCameraMove() {
        // The model is cleared only when animateMarker reports true, so a drag drops the address
        // shown for the old point.
        if (context.mapHelper.animateMarker(true))
            context.model = null;
    }

    @Override
    public void onCameraIdle() {
        context.mapHelper.animateMarker(false);
        // Here latLng becomes the settled camera target, and that same point is what gets geocoded
        // next.
        context.latLng = googleMap.getCameraPosition().target;
        fillData(context.latLng);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }
}
