/*
 * Drives the Google Map used by MapBaseActivity screens. It configures the map, overlays a centred
 * pin view on the given RelativeLayout, moves the camera to the source, the current destination or
 * a box around all points, and redraws shipment and rider markers. Most methods branch on whether
 * the activity is a RequestActivity or a SelectActivity. The pin is stored back into that
 * activity's initRequest or initSelect, so other code reaches it there. Map settings are applied
 * in the constructor, so the map must already be ready when the helper is built.
 */
package ir.telritec.badpa.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.MapBaseActivity;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.activity.SelectActivity;
import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.model.UpdateModel;
import ir.telritec.badpa.service.SocketModel;

import java.util.Locale;

import static ir.telritec.badpa.init.InitPanel.FINDING_DRIVER;
import static ir.telritec.badpa.init.InitPanel.SELECT_Destination;
import static ir.telritec.badpa.init.InitPanel.SELECT_Source;
import static ir.telritec.badpa.init.InitPanel.SELECT_Type;
import static ir.telritec.badpa.init.InitPanel.SHIPMENT_SCREEN;

public class MapHelper implements GoogleMap.OnMarkerClickListener {

    private MapBaseActivity context;
    private RelativeLayout layout;
    /**
     * Index 0 is the width that camera bounds are fitted across, and index 1 is the height from
     * which twice a panel size is taken.
     */
    private float[] dimen;
    public GoogleMap map;


    /**
     * Boxed so it can start as null. The first animateMarker call therefore always plays, and
     * later calls with an unchanged mode are skipped.
     */
    public Boolean current_mode;
    public float zoom_level;
    private int map_padding;
    private int marker_size;

    /**
     * Fixed view id that lets setMarker and removeMarker find an existing pin, so one pin is
     * reused rather than stacked.
     */
    private final static int MARKER_ID = 848728;

    private LatLng CurrentLatLng;
    /**
     * Degrees of latitude added north of the previous point while the next one is unset: 0.0003
     * for the source and twice that for destinations.
     */
    private final static double LITTLE_MOVE = 0.0003;
    private final static long ANIM_TIME = 300;

    /**
     * The pin's inner view from the most recent marker() call; onClick reads and toggles its tag
     * as the selected state.
     */
    private View view;
    public final static long TIME_BEFORE_MAP_DISQUALIFY = 3500;

    /**
     * Set on the first rider update, so the camera is framed around the rider only once for each
     * helper.
     */
    private boolean rider_zoomed;

    /**
     * Changes the process-wide default Locale as well as the given context's resource
     * configuration.
     */
    public static void setLocale(Context context) {
        //Change app locale.
        Locale locale = new Locale("fa", "IR");
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    public static Location getDefaultLocation() {

        // Fixed fallback coordinate with a placeholder provider name, for use when no real fix is
        // available.
        Location model = new Location("dummyprovider");

        model.setLatitude(35.757509300000000000);

        model.setLongitude(51.409788400000000000);

        return model;
    }

    public MapHelper(MapBaseActivity context, GoogleMap map, float[] dimen, RelativeLayout layout) {

        this.context = context;
        this.map = map;
        this.dimen = dimen;
        this.layout = layout;
        // Converts the 20dp bounds padding and the 68dp pin width to pixels once, up front.
        this.map_padding = ViewUtil.toPx(20, context);
        this.marker_size = ViewUtil.toPx(68, context);

        CurrentLatLng = new LatLng(0.0, 0.0);

        setMapSetting();

    }

    private void setMapSetting() {

        // For a maximum zoom of 21 this gives 10.5 + 6 = 16.5, the level every point-centred
        // camera move uses.
        zoom_level = (map.getMaxZoomLevel() / 2) + (map.getMaxZoomLevel() / 3.5f);

        // With neither location permission granted, none of these settings or listeners are
        // applied, including the marker click, location change and traffic settings. When granted,
        // location changes are routed to the activity's initSelect or initRequest listener.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);

            // Registered so that onMarkerClick can consume every marker tap.
            map.setOnMarkerClickListener(this);

            map.getUiSettings().setMyLocationButtonEnabled(false);

            map.getUiSettings().setMapToolbarEnabled(false);

            //handle location update on map

            if (context instanceof SelectActivity)
                map.setOnMyLocationChangeListener(((SelectActivity) context).initSelect);
            else if (context instanceof RequestActivity)
                map.setOnMyLocationChangeListener(((RequestActivity) context).initRequest);


            map.getUiSettings().setRotateGesturesEnabled(false);

            map.setTrafficEnabled(true);

        }

    }


    /**
     * Turns scroll, zoom and tilt gestures on or off together; rotation is not touched here.
     */
    public void setMapScroll(boolean status) {

        map.getUiSettings().setScrollGesturesEnabled(status);

        map.getUiSettings().setZoomGesturesEnabled(status);

        map.getUiSettings().setTiltGesturesEnabled(status);

    }

    public void removeMarker() {

        RelativeLayout marker = layout.findViewById(MARKER_ID);

        if (marker != null) {

            // The pin's child may still hold a scale animation that was filled after, so it is
            // cleared before the view is removed.
            marker.getChildAt(0).clearAnimation();

            layout.removeView(marker);
        }
    }


    /**
     * Reuses the pin already in the layout and only swaps its image. Otherwise it builds a new pin
     * and adds it. For a RequestActivity it then refreshes the selection tag and redraws the map
     * marks for the position.
     */
    public void setMarker(int position) {
        //called for anchor ImgView marker

        if (context instanceof RequestActivity) {
            ((RequestActivity) context).initRequest.marker = layout.findViewById(MARKER_ID);
            if (((RequestActivity) context).initRequest.marker != null) {
                // In a RequestActivity, any position other than the source gets the destination
                // image.
                if (position == SELECT_Source) {
                    ((RequestActivity) context).initRequest.marker.getChildAt(0).setBackgroundResource(AppmodeUtil.getSourceResource());
                } else {
                    ((RequestActivity) context).initRequest.marker.getChildAt(0).setBackgroundResource(AppmodeUtil.getDestinationResource());
                }
            } else {
                ((RequestActivity) context).initRequest.marker = (RelativeLayout) marker(position);
                layout.addView(((RequestActivity) context).initRequest.marker);
            }

            ((RequestActivity) context).handler.updateMarkerTag(position);

            // Redrawing is skipped while the activity has no mapHelper assigned yet.
            if (((RequestActivity) context).mapHelper != null) {
                ((RequestActivity) context).mapHelper.markMap(position);
            }

        } else {
            ((SelectActivity) context).initSelect.marker = layout.findViewById(MARKER_ID);
            if (((SelectActivity) context).initSelect.marker != null) {
                ((SelectActivity) context).initSelect.marker.getChildAt(0).setBackgroundResource(AppmodeUtil.getSelectResource());
            } else {
                ((SelectActivity) context).initSelect.marker = (RelativeLayout) marker(position);
                layout.addView(((SelectActivity) context).initSelect.marker);
            }
        }
    }

    /**
     * Builds the pin as a wrapper RelativeLayout holding one image view. The wrapper is centred in
     * the map layout and fades in when attached. It also stores the inner view in the view field
     * for onClick.
     */
    private View marker(int position) {

        RelativeLayout layout = new RelativeLayout(context) {

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                // Fades in over 200 ms, once, each time the pin is attached to a window.
                animate(this);
            }

            private void animate(RelativeLayout layout) {

                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setRepeatCount(0);
                alphaAnimation.setDuration(200);
                layout.startAnimation(alphaAnimation);

            }

        };

        layout.setId(MARKER_ID);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.setLayoutParams(params);

        view = new View(context);

        // Types other than source and destination, such as the SelectActivity screen, get the
        // generic select image.
        if (position == SELECT_Source) {
            view.setBackgroundResource(AppmodeUtil.getSourceResource());
        } else if (position == SELECT_Destination) {
            view.setBackgroundResource(AppmodeUtil.getDestinationResource());
        } else {
            view.setBackgroundResource(AppmodeUtil.getSelectResource());
        }

        // Height keeps a 545:400 ratio to the width. For example, a 136 px width gives 545 × 136 /
        // 400 = 185 px.
        int marker_height = (int) ((545 * (float) marker_size) / 400);

        RelativeLayout.LayoutParams view_params = new RelativeLayout.LayoutParams(marker_size, marker_height);

        // A bottom margin equal to the height makes the wrap-content wrapper twice the view's
        // height. Since the wrapper is centred, the view's bottom tip lands exactly on the map
        // centre.
        view_params.bottomMargin = Math.round(marker_height);

        view.setLayoutParams(view_params);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapHelper.this.onClick();
            }
        });

        layout.addView(view);

        return layout;

    }

    /**
     * On a one-way ride, a tap moves the panel forward. Otherwise it toggles the pin between
     * selected (tag "") and unselected (tag null) and reports the new state through onSelect. On a
     * SelectActivity it hands the tap to onMapSelect.
     */
    public void onClick() {

        if (context instanceof RequestActivity) {

            if (((RequestActivity) context).selectPanelInterface != null) {

                if (((RequestActivity) context).handler.isOneWay()) {

                    ((RequestActivity) context).selectPanelInterface.onForward();

                } else {

                    // if select is false
                    if (view.getTag() == null) {

                        //check destination and source are not equal
                        if (isSame()) {
                            // Selection is refused with a long toast when the current point equals
                            // the previous one.
                            Toast.makeText(context, "مکان مقصد و مبدأ یکسان است", Toast.LENGTH_LONG).show();
                        } else {

                            // An empty-string tag marks the pin selected, the same value
                            // HandleSituation.updateMarkerTag sets.
                            view.setTag("");

                            if (((RequestActivity) context).selectPanelInterface != null) {

                                ((RequestActivity) context).selectPanelInterface.onSelect(true);

                            }

                        }
                    } else {

                        view.setTag(null);

                        if (((RequestActivity) context).selectPanelInterface != null) {

                            ((RequestActivity) context).selectPanelInterface.onSelect(false);

                        }

                    }

                }

            }
        } else if (context instanceof SelectActivity) {

            ((SelectActivity) context).onMapSelect();

        }

    }


    //will be called by select
    public void updateDestination(int position) {

        // Only RequestActivity holds destination lists, so other activities are ignored.
        if (!(context instanceof RequestActivity)) return;

        if (position == SELECT_Source || MultipleUtil.isMultiple(((RequestActivity) context))) {

            // Index destination_counter - 1 is the previous point, and -1 is the same index
            // HandleSituation checks for the non-destination location.
            LatLng prev_position = MultipleUtil.getDestination(((RequestActivity) context), ((RequestActivity) context).destination_counter - 1);

            LatLng current_position = MultipleUtil.getDestination(((RequestActivity) context), ((RequestActivity) context).destination_counter);


            // A point whose latitude plus longitude is zero is treated as not yet set. Only then
            // does the camera move, to a spot just north of the previous point.
            if (current_position != null && prev_position != null && (current_position.latitude + current_position.longitude == 0)) {

                if (position != SELECT_Source) {

                    // For example, a previous latitude of 35.7000 sends the camera to 35.7006 at
                    // the same longitude.
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(prev_position.latitude + (2 * LITTLE_MOVE), prev_position.longitude)));

                } else {

                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(prev_position.latitude + LITTLE_MOVE, prev_position.longitude)));

                }

            }
        }

    }

    /**
     * Centres on the location at zoom_level, animated or instant; a null location leaves the
     * camera unchanged.
     */
    public void updateCamera(Location location, boolean anim) {

        if (location == null) return;

        if (anim)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom_level));
        else
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), zoom_level));

    }

    /**
     * For the source and destination, the camera is moved without animation regardless of anim. An
     * unset point is skipped or handled by updateDestination. Shipment, driver-finding and every
     * other position fit all points above the panel for that screen.
     */
    public void updateCamera(int position, boolean anim) {

        if (context instanceof RequestActivity) {

            if (position == SELECT_Source) {

                // Latitude plus longitude of zero is taken to mean the source is not yet set, so
                // the camera stays put.
                if ((((RequestActivity) context).source.latitude + ((RequestActivity) context).source.longitude == 0)) {

                    return;

                }

                map.moveCamera(CameraUpdateFactory.newLatLngZoom(((RequestActivity) context).source, zoom_level));

            } else if (position == SELECT_Destination) {

                LatLng latLng = MultipleUtil.getDestination(((RequestActivity) context), ((RequestActivity) context).destination_counter);

                if (latLng != null && (latLng.latitude + latLng.longitude == 0))
                    context.mapHelper.updateDestination(position);
                else if (latLng != null)
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom_level));

            } else if (position == SHIPMENT_SCREEN) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                MultipleUtil.addBounds(builder, (RequestActivity) context);
                LatLngBounds bounds = builder.build();
                // For example, a 1920 px height and a 400 px shipment panel leave 1920 - 800 =
                // 1120 px for the bounds.
                setBounds(bounds, (int) (dimen[1] - (((RequestActivity) context).initRequest.shipment_size * 2)), anim);

            } else if (position == FINDING_DRIVER) {

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                MultipleUtil.addBounds(builder, (RequestActivity) context);
                LatLngBounds bounds = builder.build();
                setBounds(bounds, (int) (dimen[1] - (((RequestActivity) context).initRequest.finding_size * 2)), anim);

            } else {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                MultipleUtil.addBounds(builder, (RequestActivity) context);
                LatLngBounds bounds = builder.build();
                setBounds(bounds, (int) (dimen[1] - (((RequestActivity) context).initRequest.specification_size * 2)), anim);

            }

        } else if (context instanceof SelectActivity) {

            if ((((SelectActivity) context).latLng.latitude + ((SelectActivity) context).latLng.longitude == 0))
                return;

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(((SelectActivity) context).latLng, zoom_level));

        }
    }

    /**
     * Fits bounds into a box as wide as dimen[0] minus padding on both sides, and
     * distance_from_bottom tall. Negative sizes are clamped to zero first.
     */
    private void setBounds(LatLngBounds bounds, int distance_from_bottom, boolean anim) {
        // For example, a 1080 px width with 40 px padding gives 1080 - 80 = 1000 px.
        int space = (int) (dimen[0]) - (2 * map_padding);

        try {
            if (space <= 0) space = 0;

            if (distance_from_bottom <= 0) distance_from_bottom = 0;

            if (anim)
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, space, distance_from_bottom, map_padding));
            else
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, space, distance_from_bottom, map_padding));

        } catch (Exception e) {
            e.printStackTrace();
            // If the sized fit throws, the box falls back to the padding-only form, which is sized
            // by the map view itself, and the move is always instant.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, map_padding));
        }
    }

    /**
     * Every RequestActivity position clears the map first. Only destination selection and the
     * later screens then redraw points through MultipleUtil, with a different flag for each.
     */
    public void markMap(int position) {

        if (context instanceof RequestActivity) {

            if (map == null) return;

            switch (position) {
                case SELECT_Type:
                    map.clear();
                    break;
                case SELECT_Source:
                    map.clear();
                    break;
                case SELECT_Destination:
                    //mark destinations
                    map.clear();
                    MultipleUtil.markMap(map, (RequestActivity) context, true);
                    break;
                default:
                    map.clear();
                    MultipleUtil.markMap(map, (RequestActivity) context, false);
                    break;
            }
        }


    }


    /**
     * Shrinks the pin to 65% (mode true) or grows it back, pivoting on the pin's bottom centre. It
     * returns false with no pin or an unchanged mode, and true when an animation starts.
     */
    public boolean animateMarker(boolean mode) {

        if (context instanceof RequestActivity && ((RequestActivity) context).initRequest.marker == null)
            return false;

        if (context instanceof SelectActivity && ((SelectActivity) context).initSelect.marker == null)
            return false;

        //because boolean object can be null
        if (current_mode != null && current_mode == mode) {
            return false;
        } else {
            current_mode = mode;
        }

        Animation animation;
        if (mode) {
            animation = new ScaleAnimation(1f, .65f, 1f, .65f, Animation.RELATIVE_TO_SELF,
                    .5f, Animation.RELATIVE_TO_SELF, 1f);
        } else {
            animation = new ScaleAnimation(.65f, 1f, .65f, 1f, Animation.RELATIVE_TO_SELF,
                    .5f, Animation.RELATIVE_TO_SELF, 1f);
        }
        animation.setRepeatCount(0);
        animation.setDuration(ANIM_TIME);
        // Fill after keeps the pin at its end scale once the 300 ms run ends, so it stays small
        // until the opposite mode plays.
        animation.setFillAfter(true);
        animation.setFillBefore(true);

        if (context instanceof RequestActivity) {
            ((RequestActivity) context).initRequest.marker.getChildAt(0).startAnimation(animation);
        } else {
            ((SelectActivity) context).initSelect.marker.getChildAt(0).startAnimation(animation);
        }

        return true;

    }

    /**
     * Sets the pin image to destination for destination selection and to source for every other
     * position.
     */
    public void setColor(int position) {

        if (context instanceof RequestActivity) {

            ((RequestActivity) context).handler.isLocationSelected(position);

            if (((RequestActivity) context).initRequest.marker != null) {

                if (position == SELECT_Destination)
                    ((RequestActivity) context).initRequest.marker.getChildAt(0).setBackgroundResource(AppmodeUtil.getDestinationResource());
                else
                    ((RequestActivity) context).initRequest.marker.getChildAt(0).setBackgroundResource(AppmodeUtil.getSourceResource());

            }
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the tap, so the map's default marker behaviour, centring and
        // info window, does not run.
        return true;
    }

    /**
     * True only for a RequestActivity whose current and previous points both exist and match
     * exactly in latitude and longitude.
     */
    public boolean isSame() {

        boolean isSame = false;

        if (this.context instanceof RequestActivity) {

            RequestActivity context = (RequestActivity) this.context;

            LatLng from = MultipleUtil.getDestination(context, context.destination_counter - 1);
            LatLng to = MultipleUtil.getDestination(context, context.destination_counter);

            if (to != null && from != null && from.latitude == to.latitude && from.longitude == to.longitude) {
                isSame = true;
            }
        }
        return isSame;

    }

    /**
     * Assumes a RequestActivity. It redraws the shipment marks, then either fits the shipment
     * bounds when no update is given, or adds a rider marker at the order location.
     */
    public void updateRiderLocation(UpdateModel model) {

        if (map == null) return;

        // Clears the map first, so each update leaves a single rider marker rather than a trail.
        markMap(SHIPMENT_SCREEN);

        if (model == null) {

            updateCamera(SHIPMENT_SCREEN, false);

        } else {
            MarkerOptions options = new MarkerOptions();

            LatLng latLng = new LatLng(model.getOrder_location().getLat(), model.getOrder_location().getLng());

            options.position(latLng);

            options.draggable(false);

            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_ic_rider));

            map.addMarker(options);

            if (!rider_zoomed) {

                //center camera just once with rider's initial coordinate!

                rider_zoomed = true;

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                MultipleUtil.addBounds(builder, (RequestActivity) context);
                // The rider's first position joins the shipment points, so the initial frame shows
                // all of them together.
                builder.include(latLng);
                LatLngBounds bounds = builder.build();
                setBounds(bounds, (int) (dimen[1] - (((RequestActivity) context).initRequest.shipment_size * 2)), false);
            }


        }

    }

    public void updateRiderLocation(LocationModel model) {

        UpdateModel updateModel = new UpdateModel();

        // OrderLocation is an inner class, so a separate UpdateModel is created only to serve as
        // its enclosing instance.
        updateModel.setOrder_location(new UpdateModel().new OrderLocation(model.getLat(), model.getLng()));

        updateRiderLocation(updateModel);

    }

    /**
     * Replaces everything on the map with one asset marker per reported location, skipping null
     * entries, and leaves the camera unmoved.
     */
    public void updateRiderLocation(SocketModel socketModel) {

        if (map == null) return;

        map.clear();

        for (SocketModel.LocationModel model : socketModel.getLocations()) {

            if (model == null) continue;

            MarkerOptions options = new MarkerOptions();

            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_asset));

            options.position(new LatLng(model.getLat(), model.getLng()));

            options.draggable(false);

            map.addMarker(options);

        }
    }


    /**
     * Builds a fixed marker at latLng with the given drawable.
     */
    public static MarkerOptions generateMarker(LatLng latLng, int icon) {

        MarkerOptions options = new MarkerOptions();

        options.draggable(false);

        try {
            // If the icon cannot be loaded, the error is printed and the options keep the default
            // icon.
            options.icon(BitmapDescriptorFactory.fromResource(icon));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            options.position(latLng);
        } catch (Exception e) {
            e.printStackTrace();
            // Callers get null when setting the position throws, so they must check for null
            // before adding the marker.
            options = null;
        }

        return options;
    }


}
