/*
 * Keeps a delivery request with several destinations in step across two forms: the
 * RequestActivity's coordinate slots (source, destination1 to destination4 and their selected
 * flags) and the ShipmentModel ride tree, where ride_0 is the first leg and its rides list holds
 * the extra legs. The activity's destination_counter chooses which leg the address setters and
 * getters act on: 0 means ride_0 and n means rides entry n-1. Panels call the createAddress
 * overloads to build one address row per leg, markMap and addBounds put the filled slots on a
 * Google map, and fillData copies slot coordinates back into the legs. Status, price and
 * ride-number helpers read a ShipmentModel filled from the server to find the leg still in
 * progress.
 */
package ir.telritec.badpa.util;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.panel.FindPanel;
import ir.telritec.badpa.init.panel.SelectPanel;
import ir.telritec.badpa.init.panel.ShipmentPanel;
import ir.telritec.badpa.init.panel.SpecificationPanel;
import ir.telritec.badpa.model.RequestModel;
import ir.telritec.badpa.model.shipment.CostModel;
import ir.telritec.badpa.model.shipment.DetailModel;
import ir.telritec.badpa.model.shipment.GeoLocationModel;
import ir.telritec.badpa.model.shipment.ShipmentModel;
import ir.telritec.badpa.view.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds no fields; every method reads or writes state on the RequestActivity or ShipmentModel
 * passed in.
 */
public class MultipleUtil {

    /**
     * Drops an extra leg and moves later coordinate slots down one place, so the slots stay packed
     * in list order. The counter is decremented first, so the case tests compare against the count
     * left after removal. Example: with two extra legs (counter 2), removing index 0 leaves
     * counter 1, so a filled destination3 moves into destination2 and destination3 becomes (0,0).
     */
    public static void remove(DetailModel detailModel, RequestActivity context) {
        context.destination_counter--;
        // Price and discount entries are keyed by the leg's id as a Long, so the leg's quotes
        // leave both maps together with the leg.
        context.current_price.remove(Long.valueOf(detailModel.getId()));
        context.current_discount.remove(Long.valueOf(detailModel.getId()));
        List<DetailModel> model = context.model.getRide_0().getRides();
        // The position must be found before model.remove runs; list positions 0, 1 and 2 belong to
        // destination2, destination3 and destination4.
        switch (model.indexOf(detailModel)) {
            case 0:
                // A counter of 1 here means one extra leg is left, and that leg's point sits in
                // destination3, so it moves up. Otherwise only destination2 is cleared. (0,0) is
                // the empty marker that the rest of this class tests for.
                if (context.destination_counter == 1
                        && context.destination3 != null
                        && context.destination3.latitude + context.destination3.longitude != 0) {
                    context.destination2 = context.destination3;
                    context.destination3 = new LatLng(0, 0);
                } else
                    context.destination2 = new LatLng(0, 0);
                break;
            case 1:
                // A counter of 2 here means the third extra leg is still there, so destination4
                // moves into destination3.
                if (context.destination_counter == 2
                        && context.destination4 != null
                        && context.destination4.latitude + context.destination4.longitude != 0)
                    context.destination3 = context.destination4;
                else
                    context.destination3 = new LatLng(0, 0);
                break;
            case 2:
                // The third extra leg is last in the list, so no later slot needs to move.
                context.destination4 = new LatLng(0, 0);
                break;
        }
        model.remove(detailModel);
    }

    /**
     * Allows at most two extra legs. The test runs before the increment, so only counters 0 and 1
     * may add a leg, which gives ride_0 plus two.
     */
    public static void add(RequestActivity context) {
        if (context.destination_counter >= 2)
            Toast.makeText(context, "ظرفیت سفر پر شده است", Toast.LENGTH_SHORT).show();
        else {
            context.destination_counter++;
            List<DetailModel> list = context.model.getRide_0().getRides();
            // The rides list is created on first use, so the leg is added to the list that ride_0
            // now holds.
            if (list == null) {
                context.model.getRide_0().setRides(new ArrayList<DetailModel>());
                list = context.model.getRide_0().getRides();
            }
            // createDefaultRide runs after the increment, so it sees the counter of the new leg.
            list.add(createDefaultRide(context));
            context.showPrevious();
        }
    }

    /**
     * Steps the counter back one so that getCurrentRide returns the leg before the new one, then
     * restores it. The new leg's sender address is that leg's receiver address, which chains each
     * leg's start to the previous leg's end. When no earlier leg is found, the sender starts as an
     * empty GeoLocationModel.
     */
    private static DetailModel createDefaultRide(RequestActivity context) {
        DetailModel detailModel = new DetailModel();
        context.destination_counter--;
        DetailModel preModel = getCurrentRide(context);
        context.destination_counter++;
        if (preModel != null) {
            detailModel.setSender_geo(preModel.getReceiver_geo());
        } else {
            detailModel.setSender_geo(new GeoLocationModel());
        }
        detailModel.setReceiver_geo(new GeoLocationModel());
        return detailModel;
    }

    /**
     * Changes the title only for legs after the first. The shown number is counter + 1 because
     * ride_0 is destination 1, so counter 2 gives destination 3.
     */
    public static void setTitle(RequestActivity context, Text text) {
        if (isMultiple(context) && context.destination_counter > 0)
            text.setText("انتخاب مقصد " + (context.destination_counter + 1));
    }

    /**
     * Counter 0 gives ride_0, and counter n gives the rides entry whose index + 1 equals n, for
     * example rides.get(1) for counter 2. Returns null when the counter is larger than the list,
     * which makes the setters below do nothing.
     */
    public static DetailModel getCurrentRide(RequestActivity context) {
        if (context.destination_counter == 0)
            return context.model.getRide_0();
        else {
            for (DetailModel detailModel : context.model.getRide_0().getRides()) {
                int count = context.model.getRide_0().getRides().indexOf(detailModel) + 1;
                if (count == context.destination_counter)
                    return detailModel;
            }
        }
        return null;
    }

    /**
     * True only when ride_0 exists and holds at least one extra leg; a rides list that is present
     * but empty counts as single-leg.
     */
    public static boolean isMultiple(RequestActivity context) {
        return context.model.getRide_0() != null
                && context.model.getRide_0().getRides() != null
                && context.model.getRide_0().getRides().size() > 0;
    }

    /**
     * Builds a toolbar row for the source, then one row per destination up to the current counter.
     * Each leg row looks up its text view by TOOLBAR_TEXT plus its 1-based destination number, so
     * panel.toolbar must hand out ids in that same order. Only the row for the last list entry is
     * built with toolbar(true).
     */
    public static void createAddress(SelectPanel panel, LinearLayout layout, RequestActivity context) {
        int counter = 0;
        // This first row is the source and never gets a destination label.
        RelativeLayout view = (RelativeLayout) panel.toolbar(false);
        layout.addView(view);
        if (isMultiple(context)) {
            // ride_0's receiver is destination 1, so its label id is TOOLBAR_TEXT + 1. A saved
            // address replaces the default text.
            view = (RelativeLayout) panel.toolbar(false);
            counter++;
            Text text = view.findViewById(SelectPanel.TOOLBAR_TEXT + 1);
            text.setText("جستجوی آدرس مقصد " + counter);
            if (context.model.getRide_0().getReceiver_geo() != null
                    && context.model.getRide_0().getReceiver_geo().getAddress() != null)
                text.setText(context.model.getRide_0().getReceiver_geo().getAddress());
            layout.addView(panel.separator());
            layout.addView(view);
            for (int i = 0; i < context.model.getRide_0().getRides().size(); i++) {
                // Legs beyond the counter get no row, so rows appear as the user moves forward.
                // Example: rides size 2 and counter 1 lets only i = 0 through, giving rows for
                // source, destination 1 and destination 2.
                if (context.destination_counter >= (i + 1)) {
                    DetailModel detailModel = context.model.getRide_0().getRides().get(i);
                    if (detailModel != null) {
                        if (i == context.model.getRide_0().getRides().size() - 1)
                            view = (RelativeLayout) panel.toolbar(true);
                        else
                            view = (RelativeLayout) panel.toolbar(false);
                        counter++;
                        text = view.findViewById(SelectPanel.TOOLBAR_TEXT + counter);
                        text.setText("جستجوی آدرس مقصد " + counter);
                        if (detailModel.getReceiver_geo() != null
                                && detailModel.getReceiver_geo().getAddress() != null)
                            text.setText(detailModel.getReceiver_geo().getAddress());
                        layout.addView(panel.separator());
                        layout.addView(view);
                    }
                }
            }
        } else {
            // In single-leg mode the destination row is the last row, so it is built with
            // toolbar(true).
            layout.addView(panel.separator());
            layout.addView(panel.toolbar(true));
        }
    }

    /**
     * Same layout as the SelectPanel version, but built from panel.item, and every extra leg row
     * gets a close button that removes that leg. counter starts at 1 because ride_0's row is
     * destination 1. The ride_0 row has no remove handler.
     */
    public static void createAddress(final SpecificationPanel panel, final LinearLayout layout, RequestActivity context) {
        int counter = 1;
        RelativeLayout view = (RelativeLayout) panel.item(false);
        layout.addView(view);
        if (isMultiple(context)) {
            view = (RelativeLayout) panel.item(true);
            layout.addView(panel.separator());
            layout.addView(view);
            for (int i = 0; i < context.model.getRide_0().getRides().size(); i++) {
                if (context.destination_counter >= (i + 1)) {
                    DetailModel detailModel = context.model.getRide_0().getRides().get(i);
                    if (detailModel != null) {
                        view = (RelativeLayout) panel.item(true);
                        final View line = panel.separator();
                        // The id uses counter + 1 before the increment, so the id and the label
                        // both use the new destination number: the first extra leg looks up
                        // TOOLBAR_TEXT + 2 and is labeled 2.
                        final Text textView = view.findViewById(SpecificationPanel.TOOLBAR_TEXT + counter + 1);
                        counter++;
                        textView.setText("جستجوی آدرس مقصد " + counter);
                        if (detailModel.getReceiver_geo() != null) {
                            if (detailModel.getReceiver_geo().getAddress() != null)
                                textView.setText(detailModel.getReceiver_geo().getAddress());
                        }
                        layout.addView(line);
                        layout.addView(view);
                        // view is reassigned on each pass, and an anonymous class can capture only
                        // effectively final locals, so the row is copied here for the listener.
                        final RelativeLayout viewFinal = view;
                        // The close icon and click handler are set only when the row holds a view
                        // with LOGO_ID.
                        View removeButton = view.findViewById(SpecificationPanel.LOGO_ID);

                        if (removeButton != null) {
                            removeButton.setBackgroundResource(R.drawable.ic_close_black_36dp);
                            removeButton.setScaleX(1.2f);
                            removeButton.setScaleY(1.2f);
                            removeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Hands the leg, its row and the separator made for it to the
                                    // panel. These are captured per pass, so each button acts on
                                    // its own row.
                                    panel.remove(detailModel, viewFinal, layout, line);
                                }
                            });

                        }
                    }
                }
            }
        } else {
            layout.addView(panel.separator());
            layout.addView(panel.item(true));
        }
    }

    /**
     * Rebuilds the destination slots from the string coordinates on the model: ride_0's receiver
     * goes to destination1 and rides entries 0 to 2 go to destination2 to destination4. The source
     * slot is not touched. Double.valueOf throws on null or non-numeric text, so every leg must
     * hold coordinates before this runs.
     */
    public static void initiate(RequestActivity context) {
        context.destination1 = new LatLng(Double.valueOf(context.model.getRide_0().getReceiver_lat()), Double.valueOf(context.model.getRide_0().getReceiver_lng()));
        if (isMultiple(context))
            for (DetailModel detailModel : context.model.getRide_0().getRides()) {
                if (detailModel != null) {
                    switch (context.model.getRide_0().getRides().indexOf(detailModel)) {
                        case 0:
                            context.destination2 = new LatLng(Double.valueOf(detailModel.getReceiver_lat()), Double.valueOf(detailModel.getReceiver_lng()));
                            break;
                        case 1:
                            context.destination3 = new LatLng(Double.valueOf(detailModel.getReceiver_lat()), Double.valueOf(detailModel.getReceiver_lng()));
                            break;
                        case 2:
                            context.destination4 = new LatLng(Double.valueOf(detailModel.getReceiver_lat()), Double.valueOf(detailModel.getReceiver_lng()));
                            break;
                    }
                }
            }
    }

    /**
     * Replaces the leg list with an empty one; isMultiple then stays false until add puts a leg
     * in.
     */
    public static void create(RequestActivity context) {
        context.model.getRide_0().setRides(new ArrayList<DetailModel>());
    }

    /**
     * Stores the chosen address on the leg picked by the counter; nothing happens when the counter
     * points past the list.
     */
    public static void fillData(RequestActivity context, GeoLocationModel geoLocationModel) {
        DetailModel model = getCurrentRide(context);
        if (model != null) {
            model.setReceiver_geo(geoLocationModel);
        }
    }

    /**
     * direction -1 checks the source and 0 to 3 check destination1 to destination4. The result is
     * true only when the slot's selected flag is set and its point is neither null nor the (0,0)
     * empty marker. Any other direction returns false.
     */
    public static boolean check(RequestActivity context, int direction) {
        LatLng point = null;
        boolean result = false;
        switch (direction) {
            case -1:
                point = context.source;
                result = context.locationIsSelected_source;
                break;
            case 0:
                point = context.destination1;
                result = context.locationIsSelected_destination1;
                break;
            case 1:
                point = context.destination2;
                result = context.locationIsSelected_destination2;
                break;
            case 2:
                point = context.destination3;
                result = context.locationIsSelected_destination3;
                break;
            case 3:
                point = context.destination4;
                result = context.locationIsSelected_destination4;
                break;
        }
        return result && point != null && (point.latitude + point.longitude != 0.0);
    }

    /**
     * Each of these four setters writes one receiver field on the leg picked by the counter, and
     * does nothing when that leg is not found.
     */
    public static void setPlak(String plak, RequestActivity context) {
        DetailModel model = getCurrentRide(context);
        if (model != null)
            model.setReceiver_plak(plak);
    }

    public static void setVahed(String vahed, RequestActivity context) {
        DetailModel model = getCurrentRide(context);
        if (model != null)
            model.setReceiver_vahed(vahed);
    }

    public static void setMobile(String mobile, RequestActivity context) {
        DetailModel model = getCurrentRide(context);
        if (model != null)
            model.setReceiver_cellphone(mobile);
    }


    /**
     * Stored as the receiver load note; setLoadNote later appends the unit and plate text to it.
     */
    public static void setExtra(String data, RequestActivity context) {
        DetailModel model = getCurrentRide(context);
        if (model != null)
            model.setLoad_note_receiver(data);
    }

    /**
     * Uses the same numbering as check and setDestination: -1 is the source, 0 to 3 are
     * destination1 to destination4, and any other value gives null. fillData relies on this,
     * reading leg i's start at i and its end at i + 1.
     */
    public static LatLng getDestination(RequestActivity context, int position) {
        LatLng result = null;
        switch (position) {
            case -1:
                result = context.source;
                break;
            case 0:
                result = context.destination1;
                break;
            case 1:
                result = context.destination2;
                break;
            case 2:
                result = context.destination3;
                break;
            case 3:
                result = context.destination4;
                break;
        }
        return result;
    }

    /**
     * Clears every marker first, so each call redraws the whole route. The source is always drawn.
     * In multi mode the loop runs once for ride_0 and once per non-null leg, so with two extra
     * legs i runs 0 to 2, which draws destination1 to destination3.
     */
    public static void markMap(GoogleMap map, RequestActivity context, boolean checkCompletedDestination) {
        if (map != null) {
            map.clear();
            addMarker(getDestination(context, -1), map, -1);
            if (isMultiple(context)) {
                for (int i = 0; i < getAll(context).size(); i++) {
                    // With checkCompletedDestination set, only slots below the current counter
                    // are drawn.
                    if (!checkCompletedDestination || i < context.destination_counter) {
                        LatLng point = getDestination(context, i);
                        addMarker(point, map, i);
                    }
                }
            } else {
                // In single-leg mode, destination1 is drawn only when checkCompletedDestination
                // is false.
                if (!checkCompletedDestination)
                    addMarker(getDestination(context, 0), map, 0);
            }
        }
    }

    /**
     * Empty slots, null or (0,0), get no marker, and so does a point for which MapHelper returns
     * no options.
     */
    private static void addMarker(LatLng point, GoogleMap map, int destination_counter) {
        if (point != null && (point.longitude + point.latitude != 0)) {
            MarkerOptions markerOptions = MapHelper.generateMarker(point, getDescriptor(destination_counter));
            if (markerOptions != null)
                map.addMarker(markerOptions);
        }
    }

    /**
     * -1 gets the source icon; every other slot number gets the same destination icon.
     */
    private static int getDescriptor(int destination_counter) {
        int descriptor = R.drawable.ic_ic_selected_destination;
        switch (destination_counter) {
            case -1:
                descriptor = R.drawable.ic_ic_selected_source;
                break;
        }
        return descriptor;
    }

    /**
     * Writes the slot named by the same -1 to 3 numbering as getDestination; other values change
     * nothing.
     */
    public static void setDestination(RequestActivity context, int destination_counter, LatLng latLng) {
        switch (destination_counter) {
            case -1:
                context.source = latLng;
                break;
            case 0:
                context.destination1 = latLng;
                break;
            case 1:
                context.destination2 = latLng;
                break;
            case 2:
                context.destination3 = latLng;
                break;
            case 3:
                context.destination4 = latLng;
                break;
        }
    }

    /**
     * These four overloads prefill a field from the current leg. A missing leg or a null value
     * leaves the field's existing text in place.
     */
    public static void setVahed(RequestActivity context, EditText editText) {
        DetailModel detailModel = getCurrentRide(context);
        if (detailModel != null)
            if (detailModel.getReceiver_vahed() != null)
                editText.setText(detailModel.getReceiver_vahed());
    }

    public static void setPlak(RequestActivity context, EditText editText) {
        DetailModel detailModel = getCurrentRide(context);
        if (detailModel != null)
            if (detailModel.getReceiver_plak() != null)
                editText.setText(detailModel.getReceiver_plak());
    }

    public static void setExtra(RequestActivity context, EditText editText) {
        DetailModel detailModel = getCurrentRide(context);
        if (detailModel != null)
            if (detailModel.getLoad_note_receiver() != null)
                editText.setText(detailModel.getLoad_note_receiver());
    }

    public static void setMobile(RequestActivity context, EditText editText) {
        DetailModel detailModel = getCurrentRide(context);
        if (detailModel != null)
            if (detailModel.getReceiver_cellphone() != null)
                editText.setText(detailModel.getReceiver_cellphone());
    }

    /**
     * Marks the slot that belongs to the current leg: counter 0 sets destination1's flag, counter
     * 1 destination2's, and so on.
     */
    static void setFlag(boolean value, RequestActivity context) {
        setFlag(value, context.destination_counter, context);
    }

    /**
     * Slot numbers 0 to 3 map to the four destination flags. The source flag has no case, so -1
     * and other values change nothing.
     */
    static void setFlag(boolean value, int destination_counter, RequestActivity context) {
        switch (destination_counter) {
            case 0:
                context.locationIsSelected_destination1 = value;
                break;
            case 1:
                context.locationIsSelected_destination2 = value;
                break;
            case 2:
                context.locationIsSelected_destination3 = value;
                break;
            case 3:
                context.locationIsSelected_destination4 = value;
                break;

        }
    }

    /**
     * Goes back one leg while increasing initRequest.position, so the counter and the position
     * move in opposite directions. Nothing changes in single-leg mode or on the first leg.
     */
    public static void back(RequestActivity context) {
        if (isMultiple(context))
            if (context.destination_counter > 0) {
                context.destination_counter--;
                context.initRequest.position++;
            }
    }

    /**
     * The upper bound is the rides size, because counter n addresses rides entry n-1; the counter
     * cannot pass the last extra leg.
     */
    public static void next(RequestActivity context) {
        if (isMultiple(context))
            if (context.destination_counter < context.model.getRide_0().getRides().size()) {
                context.destination_counter++;
                context.initRequest.position--;
            }
    }

    /**
     * Returns the last leg of the route: the final rides entry in multi mode, otherwise ride_0.
     */
    public static DetailModel getModel(RequestActivity context) {
        DetailModel detailModel = context.model.getRide_0();
        if (isMultiple(context)) {
            int index = context.model.getRide_0().getRides().size() - 1;
            detailModel = context.model.getRide_0().getRides().get(index);
        }
        return detailModel;
    }

    /**
     * Writes the slot coordinates back into the string fields before sending. ride_0 runs from
     * source to destination1, and rides entry i runs from slot i to slot i + 1. Example:
     * rides.get(0) runs from destination1 to destination2. source and destination1 must be
     * non-null, and a leg whose start or end slot is null keeps its old coordinates.
     */
    public static void fillData(RequestActivity context) {
        context.model.getRide_0().setReceiver_lat(String.valueOf(context.destination1.latitude));
        context.model.getRide_0().setReceiver_lng(String.valueOf(context.destination1.longitude));
        context.model.getRide_0().setSender_lat(String.valueOf(context.source.latitude));
        context.model.getRide_0().setSender_lng(String.valueOf(context.source.longitude));
        if (isMultiple(context))
            for (DetailModel detailModel : context.model.getRide_0().getRides()) {
                if (detailModel != null) {
                    int index = context.model.getRide_0().getRides().indexOf(detailModel);
                    LatLng sender = MultipleUtil.getDestination(context, index);
                    LatLng receiver = MultipleUtil.getDestination(context, index + 1);
                    if (sender != null && receiver != null) {
                        detailModel.setSender_lat(String.valueOf(sender.latitude));
                        detailModel.setSender_lng(String.valueOf(sender.longitude));
                        detailModel.setReceiver_lat(String.valueOf(receiver.latitude));
                        detailModel.setReceiver_lng(String.valueOf(receiver.longitude));
                    }
                }
            }
    }

    /**
     * Lists the route in order: source, destination1 to destination4, and the source again when
     * twoWays is set. Null and (0,0) slots are dropped, so array positions do not match slot
     * numbers once a slot is empty.
     */
    public static LatLng[] getAll(RequestActivity context, boolean twoWays) {
        ArrayList<LatLng> list = new ArrayList<>();
        list.add(context.source);
        list.add(context.destination1);
        list.add(context.destination2);
        list.add(context.destination3);
        list.add(context.destination4);
        if (twoWays)
            list.add(context.source);
        ArrayList<LatLng> list_final = new ArrayList<>();
        for (LatLng latLng : list) {
            if (latLng != null)
                if (latLng.latitude + latLng.longitude != 0)
                    list_final.add(latLng);
        }
        return list_final.toArray(new LatLng[list_final.size()]);
    }

    /**
     * Fixes load and vehicle type on every leg and copies service, payment, voucher and payer
     * settings from ride_0 to each extra leg. It then appends unit and plate text to each leg's
     * notes, so a second call appends that text again.
     */
    public static void setBaseRide(ShipmentModel shipmentModel) {
        shipmentModel.getRide_0().setLoad_type("parcel");
        shipmentModel.getRide_0().setVehicle_type("bike");
        setLoadNote(shipmentModel.getRide_0());
        if (shipmentModel.getRide_0().getRides() != null
                && shipmentModel.getRide_0().getRides().size() > 0)
            for (DetailModel detailModel : shipmentModel.getRide_0().getRides()) {
                if (detailModel != null) {
                    detailModel.setLoad_type("parcel");
                    detailModel.setVehicle_type("bike");
                    detailModel.setService_type(shipmentModel.getRide_0().getService_type());
                    detailModel.setService_details(shipmentModel.getRide_0().getService_details());
                    detailModel.setPayment_method(shipmentModel.getRide_0().getPayment_method());
                    detailModel.setVoucher_code(shipmentModel.getRide_0().getVoucher_code());
                    detailModel.setWho_pays(shipmentModel.getRide_0().getWho_pays());
                    setLoadNote(detailModel);
                }
            }
    }

    /**
     * Builds "unit ... plate ..." text for the receiver and then for the sender. When the note
     * already exists, the new text goes after it with " \n " between them. Example: unit "3",
     * plate "12" and no note give a note holding the unit label, 3, three spaces, the plate label
     * and 12. A leg with neither value keeps its note unchanged.
     */
    private static void setLoadNote(DetailModel detailModel) {
        StringBuilder builder = new StringBuilder();
        if (detailModel.getReceiver_vahed() != null)
            builder.append("واحد : " + detailModel.getReceiver_vahed() + "   ");
        if (detailModel.getReceiver_plak() != null)
            builder.append("پلاک : " + detailModel.getReceiver_plak());
        if (builder.length() > 0) {
            if (detailModel.getLoad_note_receiver() == null)
                detailModel.setLoad_note_receiver(builder.toString());
            else
                detailModel.setLoad_note_receiver(detailModel.getLoad_note_receiver() + " \n " + builder.toString());
        }

        builder = new StringBuilder();
        if (detailModel.getSender_vahed() != null)
            builder.append("واحد : " + detailModel.getSender_vahed() + "   ");
        if (detailModel.getSender_plak() != null)
            builder.append("پلاک : " + detailModel.getSender_plak());
        if (builder.length() > 0)
            if (detailModel.getLoad_note_sender() == null)
                detailModel.setLoad_note_sender(builder.toString());
            else
                detailModel.setLoad_note_sender(detailModel.getLoad_note_sender() + " \n " + builder.toString());
    }

    /**
     * Unlike the SelectPanel and SpecificationPanel versions, this shows a row for every leg
     * whatever the counter is. A row whose TEXT_ID lookup fails is not added to the layout.
     */
    public static void createAddress(FindPanel panel, LinearLayout layout, RequestActivity context) {
        RelativeLayout view = (RelativeLayout) panel.item(false);
        layout.addView(view);
        if (isMultiple(context)) {
            view = (RelativeLayout) panel.item(true);
            layout.addView(panel.separator());
            layout.addView(view);
            for (int i = 0; i < context.model.getRide_0().getRides().size(); i++) {
                DetailModel detailModel = context.model.getRide_0().getRides().get(i);
                if (detailModel != null) {
                    view = (RelativeLayout) panel.item(true);
                    Text text = view.findViewById(FindPanel.TEXT_ID);
                    if (text != null) {
                        // Default text for a leg with no saved address; a saved address replaces
                        // it.
                        text.setText("آدرس مقصد مشخص نیست");
                        if (detailModel.getReceiver_geo() != null
                                && detailModel.getReceiver_geo().getAddress() != null)
                            text.setText(detailModel.getReceiver_geo().getAddress());
                        layout.addView(panel.separator());
                        layout.addView(view);
                    }
                }
            }

        } else {
            layout.addView(panel.separator());
            layout.addView(panel.item(true));
        }
    }

    /**
     * Finds the leg still in progress in a server model. If ride_0 is cancelled or delivered, it
     * returns the first leg whose status is set and is neither of those, or the last leg when none
     * is still running. If ride_0 has any other status, it returns ride_0. When ride_0 has no
     * status, it searches the legs the same way. Example: ride_0 delivered and legs [delivered,
     * going] gives the second leg.
     */
    public static DetailModel getCurrentRide(ShipmentModel shipmentModel) {
        if (shipmentModel.getRide_0() != null
                && shipmentModel.getRide_0().getStatus() != null) {
            if (shipmentModel.getRide_0().getStatus().equals("cancelled")
                    || shipmentModel.getRide_0().getStatus().equals("delivered")) {

                if (shipmentModel.getRide_0().getRides() != null
                        && shipmentModel.getRide_0().getRides().size() > 0) {
                    for (DetailModel detailModel : shipmentModel.getRide_0().getRides()) {
                        if (detailModel != null && detailModel.getStatus() != null)
                            if (!detailModel.getStatus().equals("cancelled") &&
                                    !detailModel.getStatus().equals("delivered"))
                                return detailModel;
                    }
                    return shipmentModel.getRide_0().getRides().get(
                            shipmentModel.getRide_0().getRides().size() - 1
                    );
                }
            }
            return shipmentModel.getRide_0();
        } else if (shipmentModel.getRide_0().getRides() != null
                && shipmentModel.getRide_0().getRides().size() > 0) {
            for (DetailModel detailModel : shipmentModel.getRide_0().getRides()) {
                if (detailModel != null && detailModel.getStatus() != null)
                    if (!detailModel.getStatus().equals("cancelled") &&
                            !detailModel.getStatus().equals("delivered"))
                        return detailModel;
            }
            return shipmentModel.getRide_0().getRides().get(
                    shipmentModel.getRide_0().getRides().size() - 1
            );
        }
        return shipmentModel.getRide_0();
    }

    /**
     * Same test as the activity version, but it expects ride_0 to be non-null.
     */
    public static boolean isMultiple(ShipmentModel shipmentModel) {
        return shipmentModel.getRide_0().getRides() != null && shipmentModel.getRide_0().getRides().size() > 0;
    }

    /**
     * True while ride_0 has a status other than cancelled, notfound or delivered. Failing that,
     * true when ride_0 is not notfound and some leg has a set status that is neither cancelled nor
     * delivered. Legs with null status are skipped.
     */
    public static boolean isInGoing(ShipmentModel shipmentModel) {
        if (shipmentModel.getRide_0() != null
                && shipmentModel.getRide_0().getStatus() != null
                && !shipmentModel.getRide_0().getStatus().equals("cancelled")
                && !shipmentModel.getRide_0().getStatus().equals("notfound")
                && !shipmentModel.getRide_0().getStatus().equals("delivered"))
            return true;
        if (shipmentModel.getRide_0().getRides() != null
                && shipmentModel.getRide_0().getRides().size() > 0) {
            for (DetailModel detailModel : shipmentModel.getRide_0().getRides()) {
                if (detailModel != null && detailModel.getStatus() != null)
                    if (!"notfound".equals(shipmentModel.getRide_0().getStatus()) &&
                            !detailModel.getStatus().equals("cancelled") &&
                            !detailModel.getStatus().equals("delivered"))
                        return true;
            }
        }
        return false;
    }

    /**
     * Gives the 1-based position of the running leg, or an empty string in single-leg mode. An
     * active ride_0 gives "1".
     */
    public static String getRideNumber(ShipmentModel shipmentModel) {
        int counter = 1;
        if (shipmentModel.getRide_0() != null
                && shipmentModel.getRide_0().getStatus() != null
                && !shipmentModel.getRide_0().getStatus().equals("cancelled")
                && !shipmentModel.getRide_0().getStatus().equals("delivered")) {
            counter = 1;
        } else if (shipmentModel.getRide_0().getRides() != null
                && shipmentModel.getRide_0().getRides().size() > 0) {
            // counts up to and including the first sub ride still in progress
            for (DetailModel detailModel : shipmentModel.getRide_0().getRides()) {
                // counter is increased before each test, so a running leg at index 0 gives 2. When
                // no leg is running, the result is the list size plus 1, for example 3 for two
                // finished legs.
                counter++;
                if (detailModel != null && detailModel.getStatus() != null)
                    if (!detailModel.getStatus().equals("cancelled") &&
                            !detailModel.getStatus().equals("delivered"))
                        break;
            }
        }
        String result = "" + counter;
        if (!isMultiple(shipmentModel))
            result = "";
        return result;
    }

    /**
     * Counts ride_0 plus every extra leg, null entries included: two extra legs give "3".
     */
    public static String getSize(ShipmentModel shipmentModel) {
        int counter = 1;
        if (isMultiple(shipmentModel))
            counter += shipmentModel.getRide_0().getRides().size();
        return String.valueOf(counter);
    }

    /**
     * Adds ride_0's collectible amount to every non-null leg's amount. Any amount that is null or
     * non-numeric makes Double.valueOf throw, and the whole result falls back to -1.
     */
    public static double getPrice(ShipmentModel shipmentModel) {
        double price = -1;
        try {
            price = Double.valueOf(
                    shipmentModel.getRide_0().getCollectible_amount());
            if (MultipleUtil.isMultiple(shipmentModel)) {
                for (DetailModel detailModel : shipmentModel.getRide_0().getRides()) {
                    if (detailModel != null) {
                        price += Double.valueOf(detailModel.getCollectible_amount());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            price = -1;
        }
        return price;
    }

    /**
     * Clears the status on ride_0 and on every non-null leg.
     */
    public static void emptyStatus(RequestActivity context) {
        context.model.getRide_0().setStatus(null);
        if (isMultiple(context)) {
            for (DetailModel detailModel : context.model.getRide_0().getRides()) {
                if (detailModel != null)
                    detailModel.setStatus(null);
            }
        }
    }

    /**
     * Number of extra legs, not counting ride_0; 0 in single-leg mode.
     */
    public static int getCounter(RequestActivity context) {
        int counter = 0;
        if (!isMultiple(context))
            counter = 0;
        else
            counter = context.model.getRide_0().getRides().size();
        return counter;
    }

    /**
     * Adds each slot that is neither null nor (0,0) to the builder. If none qualify, the builder
     * stays empty, and LatLngBounds.Builder.build throws IllegalStateException on an empty
     * builder.
     */
    public static void addBounds(LatLngBounds.Builder latLngBounds, RequestActivity context) {
        int counter = 0;
        if (context.source != null && (context.source.latitude + context.source.longitude != 0)) {
            latLngBounds.include(context.source);
            counter++;
        }
        if (context.destination1 != null && (context.destination1.latitude + context.destination1.longitude != 0)) {
            latLngBounds.include(context.destination1);
            counter++;
        }
        if (context.destination2 != null && (context.destination2.latitude + context.destination2.longitude != 0)) {
            latLngBounds.include(context.destination2);
            counter++;
        }
        if (context.destination3 != null && (context.destination3.latitude + context.destination3.longitude != 0)) {
            latLngBounds.include(context.destination3);
            counter++;
        }
        if (context.destination4 != null && (context.destination4.latitude + context.destination4.longitude != 0)) {
            latLngBounds.include(context.destination4);
            counter++;
        }
    }

    /**
     * Same rows as the FindPanel version, and each row is also recorded in panel.listOfBars. Leg
     * rows are recorded even when their text lookup failed and they were left out of the layout.
     * In single-leg mode only the first row is recorded.
     */
    public static void createAddress(ShipmentPanel panel, LinearLayout layout, RequestActivity context) {
        RelativeLayout view = (RelativeLayout) panel.item(false);
        layout.addView(view);
        panel.listOfBars.add(view);
        if (isMultiple(context)) {
            view = (RelativeLayout) panel.item(true);
            layout.addView(panel.separator());
            layout.addView(view);
            panel.listOfBars.add(view);
            for (int i = 0; i < context.model.getRide_0().getRides().size(); i++) {
                DetailModel detailModel = context.model.getRide_0().getRides().get(i);
                if (detailModel != null) {
                    view = (RelativeLayout) panel.item(true);
                    Text text = view.findViewById(ShipmentPanel.TEXT_ID);
                    if (text != null) {
                        text.setText("آدرس مقصد مشخص نیست");
                        if (detailModel.getReceiver_geo() != null
                                && detailModel.getReceiver_geo().getAddress() != null)
                            text.setText(detailModel.getReceiver_geo().getAddress());
                        layout.addView(panel.separator());
                        layout.addView(view);
                    }
                    panel.listOfBars.add(view);
                }
            }
        } else {
            layout.addView(panel.separator());
            layout.addView(panel.item(true));
        }
    }

    /**
     * Matches legs by tracking code and is true only when the match is the last rides entry. The
     * result is false when no leg matches. Every leg before the match must have a non-null
     * tracking code.
     */
    public static boolean isLast(RequestActivity context, DetailModel model) {
        int size = context.model.getRide_0().getRides().size();
        boolean result = false;
        int counter = 0;
        for (DetailModel currentModel : context.model.getRide_0().getRides()) {
            if (!currentModel.getTracking_code().equals(model.getTracking_code())) {
                counter++;
                continue;
            } else {
                result = counter + 1 == size;
                break;
            }
        }
        return result;
    }

    /**
     * Here only "delivered" counts as finished, and a null status counts as running. ride_0 is
     * returned while it is unfinished, then the first unfinished leg, and ride_0 again when all
     * are delivered.
     */
    public static DetailModel getRunningRide(RequestActivity context) {
        if (isMultiple(context)) {
            if (!"delivered".equals(context.model.getRide_0().getStatus()))
                return context.model.getRide_0();
            for (DetailModel model : context.model.getRide_0().getRides()) {
                if (model != null) {
                    if (!"delivered".equals(model.getStatus()))
                        return model;
                }
            }
            return context.model.getRide_0();
        } else
            return context.model.getRide_0();
    }


    /**
     * Copies tracking code, status, payment method and collectible amount from the server response
     * onto each leg. ride_0 takes the order_data values, and list position k takes sub_orders[k -
     * 1]. The sub-orders must follow the same order as the legs and be at least as many.
     */
    public static void fillData(RequestModel requestModel, RequestActivity context) {

        context.model.setTracking_code(requestModel.getOrder_data().getTracking_code());
        ArrayList<DetailModel> list = new ArrayList<>();
        list.add(context.model.getRide_0());
        if (MultipleUtil.isMultiple(context.model)) {
            for (DetailModel detailModel : context.model.getRide_0().getRides()) {
                if (detailModel != null)
                    list.add(detailModel);
            }
        }

        for (DetailModel detailModel : list) {
            // Null legs were left out of list, so positions here count only non-null legs.
            int index = list.indexOf(detailModel);
            if (index == 0) {
                detailModel.setTracking_code(requestModel.getOrder_data().getTracking_code());
                detailModel.setStatus(requestModel.getOrder_data().getStatus());
                detailModel.setPayment_method(requestModel.getOrder_data().getPayment_method());
                detailModel.setCollectible_amount(requestModel.getOrder_data().getCollectible_amount());
            } else {
                RequestModel.PendingModel model = requestModel.getOrder_data().getSub_orders()[index - 1];
                detailModel.setTracking_code(model.getTracking_code());
                detailModel.setStatus(model.getStatus());
                detailModel.setPayment_method(model.getPayment_method());
                detailModel.setCollectible_amount(model.getCollectible_amount());
            }
        }
    }

    /**
     * Builds the two-way price and discount maps as copies of the one-way maps, then overwrites
     * each id's value with the multi-destination two-way tier for the current leg count. The
     * copies leave current_price and current_discount unchanged.
     */
    public static void setPriceMultipleTwoWays(RequestActivity context) {
        int multiple_size = Integer.parseInt(MultipleUtil.getSize(context.model));
        context.current_price_two_ways = new HashMap<>(context.current_price);
        context.current_discount_two_ways = new HashMap<>(context.current_discount);
        for (Long id : context.current_price_two_ways.keySet()) {
            double current_price = context.current_price_two_ways.get(id);
            context.current_price_two_ways.put(id, current_price);
        }
        for (Long id : context.current_price_two_ways.keySet()) {
            CostModel costModel = context.current_price_list.get(id);
            // multiple_size counts ride_0 plus every sub ride, so one extra leg gives 2. A single
            // leg and four or more legs both take the default tier. Every id must have an entry in
            // current_price_list.
            switch (multiple_size) {
                case 2:
                    context.current_price_two_ways.put(id, costModel.getMulti_two_way_list().getPrice().getPrice_2());
                    break;
                case 3:
                    context.current_price_two_ways.put(id, costModel.getMulti_two_way_list().getPrice().getPrice_3());
                    break;
                default:
                    context.current_price_two_ways.put(id, costModel.getMulti_two_way_list().getPrice().getPrice_default());
                    break;
            }
        }

        // Discounts use the same tier as prices, taken from the discount side of the same two-way
        // list.
        for (Long id : context.current_discount_two_ways.keySet()) {
            CostModel costModel = context.current_price_list.get(id);
            switch (multiple_size) {
                case 2:
                    context.current_discount_two_ways.put(id, costModel.getMulti_two_way_list().getDiscount().getPrice_2());
                    break;
                case 3:
                    context.current_discount_two_ways.put(id, costModel.getMulti_two_way_list().getDiscount().getPrice_3());
                    break;
                default:
                    context.current_discount_two_ways.put(id, costModel.getMulti_two_way_list().getDiscount().getPrice_default());
                    break;
            }
        }
    }

    /**
     * ride_0 first, then each non-null extra leg in list order; this size also bounds the markMap
     * loop.
     */
    public static ArrayList<DetailModel> getAll(RequestActivity context) {
        ArrayList<DetailModel> list = new ArrayList<>();
        list.add(context.model.getRide_0());
        if (isMultiple(context))
            for (DetailModel detailModel : context.model.getRide_0().getRides()) {
                if (detailModel != null)
                    list.add(detailModel);
            }
        return list;
    }

    /**
     * Checks ride_0's tracking code first, so ride_0 must have one. Otherwise it searches every
     * leg, including ride_0 again, and returns null when no leg matches.
     */
    public static DetailModel getRide(RequestActivity context, String trackingCode) {
        if (!context.model.getRide_0().getTracking_code().equals(trackingCode)) {
            for (DetailModel detailModel : getAll(context)) {
                if (detailModel != null && detailModel.getTracking_code() != null
                        && detailModel.getTracking_code().equals(trackingCode))
                    return detailModel;
            }
            return null;
        } else
            return context.model.getRide_0();
    }
}
