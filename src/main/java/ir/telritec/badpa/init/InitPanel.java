/*
 * Builds the bottom panel that RequestActivity shows for each step of a request and wires it to
 * the activity and its map helper. createView picks a panel class by step constant. It stores the
 * panel in the matching activity field so the activity can forward callbacks to it. It then sets
 * the map's scrolling, markers and camera for that step. The nested interfaces list the callbacks
 * each step exposes to the activity.
 */
package ir.telritec.badpa.init;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.init.panel.FindPanel;
import ir.telritec.badpa.init.panel.LocationModel;
import ir.telritec.badpa.init.panel.SelectPanel;
import ir.telritec.badpa.init.panel.ShipmentPanel;
import ir.telritec.badpa.init.panel.SpecificationPanel;
import ir.telritec.badpa.init.panel.TypePanel;
import ir.telritec.badpa.init.panel.WaitingPanel;
import ir.telritec.badpa.model.shipment.AddressListModel;
import ir.telritec.badpa.service.SocketModel;

public class InitPanel {

    private RequestActivity context;
    private int margin;
    private float[] dimen;
    private GoogleMap map;

    /**
     * Step codes passed to createView; any value no case handles, including the source and
     * destination codes, gets the select panel.
     */
    public static final int MAP_WAITING = 4;
    public static final int SELECT_Type = 5;
    public static final int SELECT_Source = 6;
    public static final int SELECT_Destination = 7;
    public static final int SELECT_SPECIFICATION = 8;
    public static final int FINDING_DRIVER = 9;
    public static final int SHIPMENT_SCREEN = 10;



    public interface SelectTypeInterface {

        void onNext();

    }

    public interface SelectPanelInterface {

        void onForward();

        void onAddressResult(AddressListModel.AddressModel resultModel);

        void onBackward();

        void onSelect(boolean isSelected);

        void update(SocketModel result);

    }

    public interface SpecificationPanelInterface {

        void onExit();

        void onAgreement();

    }

    public interface FindInterface {

        void onNext();

        void onNotFound();

        void onCancel();

    }

    public interface ShipmentUpdateInterface {

        void onCancel();

        void onUpdate();

        void onLocation(String[] result);


        void onUpdateMap(LocationModel shipment_info);

    }

    public interface WaitInterface {

        void onRelocate();

    }


    /**
     * Keeps the activity, screen sizes, margin and map to pass into the panels it builds; no view
     * is created here.
     */
    public InitPanel(RequestActivity context, float[] dimen, int margin, GoogleMap map) {

        this.context = context;
        this.dimen = dimen;
        this.margin = margin;
        this.map = map;

    }

    public View createView(int panel_type) {

        View view;

        // The source and destination steps keep their marker but reset the helper's current_mode;
        // every other step drops the marker first.
        if (context.mapHelper != null) {

            if (panel_type != SELECT_Destination && panel_type != SELECT_Source)
                context.mapHelper.removeMarker();
            else
                context.mapHelper.current_mode = null;


        }

        // Every case except MAP_WAITING calls context.mapHelper, so the helper must be set before
        // those steps are shown.
        switch (panel_type) {

            case SELECT_Type:

                TypePanel typePanel = new TypePanel(context,dimen,margin);
                context.selectTypeInterface = typePanel;
                // Map scrolling is turned off, and the camera moves to initRequest's current
                // location rather than to a step position.
                context.mapHelper.setMapScroll(false);
                context.mapHelper.updateCamera(context.initRequest.currentLocation,false);

                view = typePanel.getView();

                break;

            case SELECT_SPECIFICATION:

                SpecificationPanel specificationPanel = new SpecificationPanel(context,dimen,margin);
                context.specificationPanelInterface = specificationPanel;

                view = specificationPanel.getView();
                // The request is sent right after the view is built, with null as its argument.
                specificationPanel.sendRequest(null);
                context.mapHelper.setMapScroll(false);
                context.mapHelper.markMap(panel_type);
                context.mapHelper.updateCamera(panel_type,false);

                break;

            case FINDING_DRIVER:

                FindPanel findDriverPanel = new FindPanel(context,dimen,margin);
                context.findingInterface = findDriverPanel;

                view = findDriverPanel.getView();
                findDriverPanel.setBroad();

                findDriverPanel.setProgress();
                context.mapHelper.setMapScroll(false);
                context.mapHelper.markMap(panel_type);
                context.mapHelper.updateCamera(panel_type,false);

                // Only this step calls animateFadeView(true) on initRequest.
                context.initRequest.animateFadeView(true);

                break;

            case MAP_WAITING:

                view = new WaitingPanel(context,dimen).getView();

                break;

            case SHIPMENT_SCREEN:

                ShipmentPanel shipmentPanel = new ShipmentPanel(context,dimen,margin);
                context.shipmentUpdateInterface = shipmentPanel;

                view = shipmentPanel.getView();

                shipmentPanel.startTracking();
                shipmentPanel.onUpdate();

                // The shipment step is the only one that turns map scrolling on.
                context.mapHelper.setMapScroll(true);
                context.mapHelper.markMap(panel_type);
                context.mapHelper.updateCamera(panel_type,false);

                // Proximity updates are unsubscribed once tracking has started, and then
                // onLocation is called with null.
                context.unSubscribeProximity();
                shipmentPanel.onLocation(null);

                break;

            default: //SELECT_Source and SELECT_Destination

                SelectPanel selectPanel = new SelectPanel(context,dimen,margin,panel_type,map);
                context.selectPanelInterface = selectPanel;

                view = selectPanel.getView();
                context.mapHelper.markMap(panel_type);
                context.mapHelper.setMarker(panel_type);
                context.mapHelper.setColor(panel_type);
                context.mapHelper.updateCamera(panel_type,false);

                // Once the camera has moved for this step, the panel looks up the location,
                // validates with false and subscribes.
                selectPanel.getGeoLocation();
                selectPanel.validate(false);
                selectPanel.subScribe();

                break;


        }

        return view;

    }

}
