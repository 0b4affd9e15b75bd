/*
 * Builds and runs the main request screen of a RequestActivity: a map frame, a fading overlay, a
 * toolbar and a swappable panel box, all inside a drawer layout. The constructor prepares the
 * activity's shipment model, either fresh from the stored user or parsed from a JSON string.
 * setMap then adds a map fragment whose callback creates the MapHelper and starts a location
 * lookup. The first location fix, or the default location after a timeout, moves the camera and
 * either starts the source step or shows the status of an existing shipment. setView moves between
 * steps: it records position, fades the box out, lets update set the title and buttons, and
 * inserts the panel that InitPanel builds. State is shared through public fields on the activity,
 * such as model, mapHelper, handler and the panel interfaces.
 */
package ir.telritec.badpa.init;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.AddressActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.instance.UserInstance;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.model.shipment.ServiceModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.model.user.UserModel;
import ir.telritec.badpa.rest.Attributes;
import ir.telritec.badpa.util.AppmodeUtil;
import ir.telritec.badpa.util.GetGeolocation;
import ir.telritec.badpa.util.HandleSituation;
import ir.telritec.badpa.util.MapHelper;
import ir.telritec.badpa.util.MultipleUtil;
import ir.telritec.badpa.util.TouchableMapFragment;
import ir.telritec.badpa.util.Utils;
import ir.telritec.badpa.util.ViewUtil;
import ir.telritec.badpa.view.AppButton;
import ir.telritec.badpa.view.ProgressView;
import ir.telritec.badpa.view.Text;

import static ir.telritec.badpa.init.InitPanel.FINDING_DRIVER;
import static ir.telritec.badpa.init.InitPanel.MAP_WAITING;
import static ir.telritec.badpa.init.InitPanel.SELECT_SPECIFICATION;
import static ir.telritec.badpa.init.InitPanel.SELECT_Destination;
import static ir.telritec.badpa.init.InitPanel.SELECT_Source;
import static ir.telritec.badpa.init.InitPanel.SELECT_Type;
import static ir.telritec.badpa.init.InitPanel.SHIPMENT_SCREEN;

/**
 * One instance receives the map, location, geolocation and retry callbacks; its onClick serves
 * only the location button, which is the only view registered with this listener.
 */
public class InitRequest implements OnMapReadyCallback, GoogleMap.OnMyLocationChangeListener, View.OnClickListener, GetGeolocation.Detect, ProgressView.RetryInterface {
    public static final String PNG = ".png";
    public static final String JPG = ".jpg";
    public static final String JPEG = ".jpeg";
    /**
     * Fixed view ids let onMapReady find the map frame through findViewById, and let the fade
     * overlay and the MAP_WAITING box be placed below the toolbar.
     */
    private static final int MAP_FRAME_ID = 287478;
    private static final int TOOLBAR_ID = 841540;
    /**
     * Used both as the box fade duration and as the delay before setView swaps panels, so the swap
     * happens once the box is fully transparent.
     */
    private static final long ANIM_TIME = 150;
    public InitDrawer drawer;
    public DrawerLayout drawerLayout;
    public RelativeLayout leftButton;
    /**
     * Current step constant from InitPanel; setView ignores a request for the step already shown,
     * and the cancel and navigation buttons branch on it.
     */
    public int position;
    public float specification_size;
    public float shipment_size;
    public float finding_size;

    /**
     * Toolbar height in pixels, also used as the side length of the square back and navigation
     * buttons.
     */
    public int toolbar_size;
    private RequestActivity context;
    /**
     * Obtained once from Utils.getDimen and handed to MapHelper, InitDrawer and every InitPanel.
     */
    private float[] dimen;

    public Text title;
    /**
     * Panel box whose children are replaced on every step change.
     */
    private LinearLayout view;
    private View fade_view;

    /**
     * Set only once, in onMapReady; stays null until then, and InitPanel receives that null if
     * setView runs earlier.
     */
    private GoogleMap googleMap;

    private int margin;

    private AppButton locationButton;
    public int button_size;

    public int demargin;

    public TouchableMapFragment mapFragment;

    /**
     * Stays null until the first fix; onMyLocationChange treats null as meaning the first fix has
     * not arrived yet.
     */
    public Location currentLocation;

    public RelativeLayout marker;

    public boolean is_send_bookmarked;
    public boolean is_receive_bookmarked;
    public boolean is_receive_2_bookmarked;
    public boolean is_receive_3_bookmarked;

    /**
     * Must run before getView and setMap, because those steps and the map callbacks read the
     * model, handler and sizes prepared here.
     */
    public InitRequest(final RequestActivity context, String shipmentInfo) {
        MapHelper.setLocale(context);
        this.context = context;
        // The handler is set before anything can read it; showPopUp later asks it whether contacts
        // are included.
        context.handler = new HandleSituation(this.context);

        // margin and demargin are both 8dp and button_size is 60dp, converted to pixels for this
        // device.
        dimen = Utils.getDimen(context);
        margin = ViewUtil.toPx(8, this.context);
        button_size = ViewUtil.toPx(60, this.context);

        toolbar_size = ViewUtil.toolbarSize(this.context);
        demargin = ViewUtil.toPx(8, context);

        // A null shipmentInfo starts a new request, and a JSON string restores an existing
        // shipment.
        if (shipmentInfo == null) {
            UserModel userModel = UserInstance.getUser(context);

            // All five points start at (0, 0), so later code never reads a null LatLng.
            this.context.source = new LatLng(0.0, 0.0);
            this.context.destination1 = new LatLng(0.0, 0.0);
            this.context.destination2 = new LatLng(0.0, 0.0);
            this.context.destination3 = new LatLng(0.0, 0.0);
            this.context.destination4 = new LatLng(0.0, 0.0);

            this.context.model = new ShipmentModel();
            this.context.model.setRide_0(new DetailModel());
            // ServiceDetailModel is an inner class, so it needs an enclosing DetailModel instance;
            // a separate new DetailModel supplies it.
            this.context.model.getRide_0().setService_details(new DetailModel().new ServiceDetailModel());
            this.context.model.getRide_0().setReceiver_geo(new GeoLocationModel());
            this.context.model.getRide_0().setSender_geo(new GeoLocationModel());
            // The user's cellphone and name are copied to both the ride and the shipment level of
            // the model.
            this.context.model.getRide_0().setSender_cellphone(userModel.getCellphone_no());
            this.context.model.setSender_cellphone(userModel.getCellphone_no());
            this.context.model.getRide_0().setSender_name(userModel.getName());
            this.context.model.setSender_name(userModel.getName());

            MultipleUtil.create(context);
        } else {
            // Only the source is rebuilt from the parsed ride's sender coordinates; the
            // destination fields are not set in this branch.
            this.context.model = new Gson().fromJson(shipmentInfo, ShipmentModel.class);
            this.context.source = new LatLng(Double.valueOf(this.context.model.getRide_0().getSender_lat()), Double.valueOf(this.context.model.getRide_0().getSender_lng()));

            MultipleUtil.initiate(context);
        }

        // Runs after either branch, so a parsed shipment that already carries a driver cellphone
        // gets its photo link.
        setDriverPhoto();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The guard keeps a repeated or null callback from creating a second MapHelper or adding a
        // second location button.
        if (googleMap != null && this.googleMap == null) {
            this.googleMap = googleMap;

            // The frame is looked up on the activity, so the view tree from getView must already
            // be attached.
            RelativeLayout mapLayout = context.findViewById(MAP_FRAME_ID);
            mapLayout.addView(locationButton());

            // mapHelper is created before the lookup starts, because onMyLocationChange moves the
            // camera through it.
            context.mapHelper = new MapHelper(context, googleMap, dimen, mapLayout);
            // The lookup gets 3500 ms before getLocation falls back to the default location.
            getLocation(3500);

            // With no fix yet, the camera is parked on the default location until one arrives.
            if (currentLocation == null) {
                context.mapHelper.updateCamera(MapHelper.getDefaultLocation(), false);
            }
        }
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Null locations are ignored; only the first non-null fix drives navigation, and later
        // fixes just refresh currentLocation for the location button.
        if (location != null) {
            if (currentLocation == null) {
                // A status on the ride means a restored shipment, so its status panel is shown
                // instead of starting a new request.
                if (context.model.getRide_0().getStatus() != null) {
                    showStatus(context.model.getRide_0().getStatus());
                } else {
                    context.mapHelper.updateCamera(location, false);
                    requestAvailableServices();
                }
            }
            // Assigned after the check, so the first-fix test above sees null exactly once.
            currentLocation = location;
        }
    }

    // Registered or not yet found shipments go to the search panel, all others to the status panel
    private void showStatus(String status) {
        // Callers must pass a non-null status; onMyLocationChange checks for null before calling.
        if (status.equals("registered") || status.equals("notfound")) {
            setView(FINDING_DRIVER);
            return;
        }
        setView(SHIPMENT_SCREEN);
    }

    /**
     * Must be called before setMap, because the map frame, toolbar and box created here are looked
     * up or filled later.
     */
    public View getView() {
        drawerLayout = new DrawerLayout(context);
        drawerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Locked closed, so a swipe cannot open the drawer; the navigation button opens it by
        // calling openDrawer.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setFocusableInTouchMode(false);
        // Main content is added first and the drawer second, as DrawerLayout expects.
        drawerLayout.addView(view());

        drawer = new InitDrawer(context, dimen, drawerLayout);
        drawerLayout.addView(drawer.drawer());

        return drawerLayout;
    }

    public View view() {
        RelativeLayout view = new RelativeLayout(context);
        view.setBackgroundResource(R.color.base);
        view.setLayoutParams(new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The order of these calls sets the stacking: map at the bottom, then the fade overlay,
        // then the toolbar, with the panel box on top.
        view.addView(map());
        view.addView(fade());
        view.addView(toolbar());
        view.addView(box());

        return view;
    }

    private View fade() {
        fade_view = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Placed below the toolbar so the overlay never covers it; it starts hidden and does not
        // take clicks until animateFadeView shows it.
        params.addRule(RelativeLayout.BELOW, TOOLBAR_ID);
        fade_view.setLayoutParams(params);
        fade_view.setBackgroundResource(R.color.fade);
        fade_view.setVisibility(View.GONE);
        fade_view.setClickable(false);
        return fade_view;
    }

    private View toolbar() {
        Toolbar toolbar = new Toolbar(context);
        toolbar.setId(TOOLBAR_ID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists only from Lollipop on, so older devices skip it.
            toolbar.setElevation(8);
        }

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbar_size);
        param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        toolbar.setLayoutParams(param);
        // Zero insets let the title and buttons reach the toolbar edges.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setContentInsetsRelative(0, 0);
        toolbar.setBackgroundResource(AppmodeUtil.getToolbarColor());
        toolbar.addView(title());
        toolbar.addView(buttonLeft());
        toolbar.addView(navigation());

        return toolbar;
    }

    private View buttonLeft() {
        // Empty holder on the left of the toolbar; update refills it with either a back button or
        // a cancel label on every step.
        leftButton = new RelativeLayout(context);

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.LEFT;

        leftButton.setLayoutParams(params);

        return leftButton;
    }

    private View backWard() {
        AppButton button = new AppButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(toolbar_size, ViewGroup.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(params);
        button.setResource(R.mipmap.backspace_black);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back handling is left to the activity.
                context.onBackPressed();
            }
        });

        return button;
    }

    private View cancel() {
        Text text = new Text(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        text.setLayoutParams(params);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.WHITE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setText("\u0644\u063a\u0648 \u062f\u0631\u062e\u0648\u0627\u0633\u062a");
        text.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        ViewUtil.setBackground(text, context);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel goes to the interface of the current step; other steps, or a step
                // whose interface is null, ignore the tap.
                switch (position) {
                    case SELECT_SPECIFICATION:
                        if (context.specificationPanelInterface != null) {
                            context.specificationPanelInterface.onExit();
                        }
                        break;
                    case FINDING_DRIVER:
                        if (context.findingInterface != null) {
                            context.findingInterface.onCancel();
                        }
                        break;
                    case SHIPMENT_SCREEN:
                        if (context.shipmentUpdateInterface != null) {
                            context.shipmentUpdateInterface.onCancel();
                        }
                        break;
                }
            }
        });
        text.setPadding(margin, 0, margin, 0);

        return text;
    }

    private View navigation() {
        AppButton button = new AppButton(context);
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(toolbar_size, toolbar_size);
        params.gravity = Gravity.RIGHT;

        button.setLayoutParams(params);
        button.setResource(R.mipmap.ic_navigation);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On API level 15 the drawer does not open while the source or destination is
                // being picked; every other case opens it from the right.
                if (position == SELECT_Source || position == SELECT_Destination) {
                    if (Build.VERSION.SDK_INT == 15) {
                        return;
                    }
                }
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        return button;
    }

    private View title() {
        title = new Text(context);
        Toolbar.LayoutParams param = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        title.setLayoutParams(param);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setTextColor(Color.WHITE);

        // Multi-line, so a long title wraps instead of being cut off.
        title.setSingleLine(false);
        title.setGravity(Gravity.CENTER);

        return title;
    }

    private View locationButton() {
        locationButton = new AppButton(context, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(button_size, button_size);
        // Pinned to the bottom-right of the map frame. Scaling does not change layout, so the 60dp
        // slot stays 60dp while the icon draws at 0.6 × 60 = 36dp.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        locationButton.setLayoutParams(params);
        locationButton.setResource(AppmodeUtil.getCurrentLocationResource());
        locationButton.setOnClickListener(this);

        locationButton.setScaleX(.6f);
        locationButton.setScaleY(.6f);

        return locationButton;
    }

    private View box() {
        // Empty box; update sets its layout params and setView fills it.
        view = new LinearLayout(context);
        return view;
    }

    private void startAnim(boolean out) {
        AlphaAnimation anim;
        if (out) {
            anim = new AlphaAnimation(1.0f, 0.0f);
        } else {
            anim = new AlphaAnimation(0.0f, 1.0f);
        }
        // fillAfter keeps the end alpha, so after a fade-out the box stays invisible until the
        // fade-in starts.
        anim.setFillAfter(true);
        anim.setRepeatCount(0);
        anim.setDuration(ANIM_TIME);
        view.startAnimation(anim);
    }

    private View map() {
        // Only a container; setMap adds the map fragment into it by MAP_FRAME_ID.
        RelativeLayout map = new RelativeLayout(context);
        map.setId(MAP_FRAME_ID);
        map.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return map;
    }

    public void setMap() {
        if (context.progressView != null) {
        }

        mapFragment = new TouchableMapFragment();
        FragmentTransaction fragTransaction = context.getSupportFragmentManager().beginTransaction();
        fragTransaction.add(MAP_FRAME_ID, mapFragment, "fragment_map");
        // commit is asynchronous, and the map arrives later through onMapReady, which getMapAsync
        // calls back.
        fragTransaction.commit();
        mapFragment.getMapAsync(this);
    }

    private void requestAvailableServices() {
        // The service list is fixed locally
        String services_string = "{\"service_list\": \"express2\"}";
        // Nothing happens once the activity is flagged as closed.
        if (!context.isClosed) {
            context.services = new Gson().fromJson(services_string, ServiceModel.class);
            // The parsed service list becomes the ride's service type before the source step
            // opens; the error view is shown only if parsing yields no list.
            if (context.services != null && context.services.getService_list() != null) {
                context.model.getRide_0().setService_type(context.services.getService_list());
                setView(SELECT_Source);
            }else if (context.progressView != null) {
                context.progressView.showProgress(ProgressView.TYPE_ERROR);
            }
        }
    }

    public void showPopUp(int action) {
        // Needs mapHelper, so it can only be used after onMapReady. The step, the contact flag and
        // the camera target are passed as extras, and the answer comes back to the activity under
        // AddressActivity.REQUEST_CODE.
        Intent intent = new Intent(context, AddressActivity.class);
        intent.setAction(context.getPackageName());
        // REORDER_TO_FRONT brings an existing AddressActivity forward instead of stacking a second
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("TYPE", action);
        intent.putExtra("FLAG", context.handler.isContactIncluded());
        LatLng latLng = context.mapHelper.map.getCameraPosition().target;
        intent.putExtra("LAT", latLng.latitude);
        intent.putExtra("LONG", latLng.longitude);
        context.startActivityForResult(intent, AddressActivity.REQUEST_CODE);
    }

    public void update(int action) {
        // isNewCreating is true only for the shipment screen and the finding-driver step.
        context.isNewCreating = (action == SHIPMENT_SCREEN || action == FINDING_DRIVER);
        // While waiting for the map, the box sits below the toolbar with no elevation. Every other
        // step lets it fill the layout from the top at elevation 10, above the toolbar's 8.
        if (action == MAP_WAITING) {
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            par.addRule(RelativeLayout.BELOW, TOOLBAR_ID);
            view.setLayoutParams(par);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(0);
            }
        } else {
            RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setLayoutParams(par);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.setElevation(10);
            }
        }

        // The overlay is hidden on every step except finding driver, source and destination, where
        // its current state is left as it is.
        if (action != FINDING_DRIVER && action != SELECT_Source && action != SELECT_Destination) {
            animateFadeView(false);
        }
        switch (action) {
            case MAP_WAITING:
                title.setText("\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u06cc\u0631\u06cc ...");
                break;

            case SELECT_Type:
                title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0631\u0648\u06cc\u0633");
                break;

            case SELECT_Source:
                title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0628\u062f\u0623");
                break;

            case SELECT_Destination:
                title.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u0642\u0635\u062f");
                // After the default title is set, MultipleUtil.setTitle receives the same title
                // view.
                MultipleUtil.setTitle(context, title);
                break;

            case SELECT_SPECIFICATION:
                title.setText("\u0645\u062d\u0627\u0633\u0628\u0647 \u0647\u0632\u06cc\u0646\u0647");
                break;

            case FINDING_DRIVER:
                title.setText("\u062c\u0633\u062a\u062c\u0648\u06cc \u067e\u06cc\u06a9 ...");
                break;

            // Covers SHIPMENT_SCREEN and any step not listed above.
            default:
                title.setText("\u0648\u0636\u0639\u06cc\u062a \u0645\u0631\u0633\u0648\u0644\u0647");
                break;
        }

        // The button is null until onMapReady; it shows only while a point is being picked.
        if (locationButton != null) {
            if (action == SELECT_Source || action == SELECT_Destination){
                locationButton.setVisibility(View.VISIBLE);
            }else{
                locationButton.setVisibility(View.GONE);
            }
        }

        // Cleared first, so exactly one button remains. For example, FINDING_DRIVER with status
        // "registered" gets the cancel label, while SELECT_SPECIFICATION with no status gets the
        // back button.
        leftButton.removeAllViews();
        if (action == SELECT_SPECIFICATION || action == FINDING_DRIVER || action == SHIPMENT_SCREEN) {
            if (context.model.getRide_0() != null && context.model.getRide_0().getStatus() != null && (
                    context.model.getRide_0().getStatus().equals("assigned") ||
                            context.model.getRide_0().getStatus().equals("registered") ||
                            context.model.getRide_0().getStatus().equals("notfound") ||
                            context.model.getRide_0().getStatus().equals("reviewed") ||
                            context.model.getRide_0().getStatus().equals("not_found_sender"))) {
                leftButton.addView(cancel());
            } else {
                leftButton.addView(backWard());
            }
        } else {
            leftButton.addView(backWard());
        }
    }

    public void setView(final int action) {
        // Repeat requests for the current step are ignored; position changes at once, before any
        // delayed rebuild.
        if (position != action) {
            position = action;
            // Returning to type selection clears the chosen service, and entering the
            // specification step resets price_is_added.
            if (action == SELECT_Type) {
                if (context.model != null && context.model.getRide_0() != null) {
                    context.model.getRide_0().setService_type(null);
                }
            } else if (action == SELECT_SPECIFICATION) {
                context.price_is_added = false;
            }

            // Most steps fade out for ANIM_TIME, rebuild, then fade in; MAP_WAITING and
            // SHIPMENT_SCREEN are rebuilt at once without animation.
            if (action != MAP_WAITING && action != SHIPMENT_SCREEN) {
                startAnim(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        update(action);

                        // Hidden while its children are swapped, then the new InitPanel view is
                        // added with whatever googleMap holds at that moment.
                        view.setVisibility(View.GONE);
                        view.removeAllViews();
                        view.addView(new InitPanel(context, dimen, margin,googleMap).createView(action));
                        view.setVisibility(View.VISIBLE);

                        startAnim(false);
                    }
                }, ANIM_TIME);
            } else {
                update(action);
                view.removeAllViews();
                view.addView(new InitPanel(context, dimen, margin,googleMap).createView(action));
            }
        }
    }

    public void animateFadeView(final boolean in) {
        // Nothing happens when the overlay already has the target state, for example in=true while
        // it is VISIBLE, or in=false while it is GONE.
        if (fade_view != null && !(in && fade_view.getVisibility() == View.VISIBLE) && !(!in && fade_view.getVisibility() == View.GONE)) {

            long animTime = 200;
            AlphaAnimation animation;
            if (in) {
                animation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                animation = new AlphaAnimation(1.0f, 0.0f);
            }
            animation.setDuration(animTime);
            animation.setFillAfter(true);
            animation.setFillBefore(true);

            // Made visible and clickable before fading in, so it shows the animation and takes
            // touches that would otherwise reach the map.
            if (in) {
                fade_view.setClickable(true);
                fade_view.setVisibility(View.VISIBLE);
            }

            fade_view.startAnimation(animation);

            // On fade-out it stops taking clicks at once, but becomes GONE only after the 200 ms
            // animation ends.
            if (!in) {
                fade_view.setClickable(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fade_view.setVisibility(View.GONE);
                    }
                }, animTime);
            }
        }
    }

    public boolean isPayedFromCredit() {
        // True only for the exact value "credit"; the ride must exist.
        return (context.model.getRide_0().getPayment_method() != null && context.model.getRide_0().getPayment_method().equals("credit"));
    }

    @Override
    public void onClick(View view) {
        // Re-centres on the last known fix with animation; taps before the first fix do nothing.
        if (currentLocation != null) {
            context.mapHelper.updateCamera(currentLocation, true);
        }
    }

    @Override
    public void onDetect(Location location) {
        // Geolocation results go through the same first-fix logic as map location updates.
        onMyLocationChange(location);
    }

    @Override
    public void onError() {

    }

    @Override
    public void onRetry() {

    }

    private void getLocation(long timer) {
        // GetGeolocation receives the activity's initRequest field as its listener, along with the
        // activity itself.
        new GetGeolocation(context.initRequest, this.context);
        // Falls back to the default location if none was detected in time
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fallback runs only if there is still no fix, the activity is open, the
                // screen is still on MAP_WAITING and a progress view exists.
                if ((currentLocation == null) && !context.isClosed && position == MAP_WAITING && context.progressView != null) {
                    onMyLocationChange(MapHelper.getDefaultLocation());
                }
            }
        }, timer);
    }

    public void setDriverPhoto(){
        if (context.model.getRide_0() != null && context.model.getRide_0().getDriver_cellphone() != null){
            // The link is Attributes.DRIVER_IMAGE with the driver's cellphone appended, and it is
            // set only when a cellphone is present.
            context.model.getRide_0().setDriver_photo_link(Attributes.DRIVER_IMAGE + context.model.getRide_0().getDriver_cellphone());
        }
    }
}
