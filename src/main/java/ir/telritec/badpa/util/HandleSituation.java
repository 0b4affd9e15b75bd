/*
 * Derives the selection state of RequestActivity's map pin from the activity's ride model,
 * destination_counter and MultipleUtil flags, and keeps the pin's tag in step with it. A selected
 * pin carries an empty-string tag and an unselected one a null tag, which is the tag
 * MapHelper.onClick reads and toggles.
 */
package ir.telritec.badpa.util;

import ir.telritec.badpa.activity.RequestActivity;

import static ir.telritec.badpa.init.InitPanel.SELECT_Destination;

public class HandleSituation {

    public RequestActivity context;


    public HandleSituation(RequestActivity context) {
        this.context = context;
    }

    public boolean isOneWay() {
        // True only when the first ride's service type is "express"; a null type counts as not
        // one-way.
        return (context.model.getRide_0().getService_type() != null && context.model.getRide_0().getService_type().equals("express"));
    }
    public boolean isLocationSelected(int position) {
        // A destination is checked at the current destination_counter, and any other position at
        // index -1.
        return position == SELECT_Destination ? MultipleUtil.check(context, context.destination_counter)
                : MultipleUtil.check(context, -1);
    }

    public void setLocationIsSelected(boolean set, int position) {
        if (position == SELECT_Destination) MultipleUtil.setFlag(set, context);
        else context.locationIsSelected_source = set;
    }

    public void setLocationIsSelected(int position) {
        // Position 0 also raises the activity's own source flag before MultipleUtil records the
        // flag for that position.
        if (position == 0) context.locationIsSelected_source = true;
        //at the end, set flag
        MultipleUtil.setFlag(true, position, context);
    }

    public void updateMarkerTag(int position) {

        if (context.initRequest.marker == null) return;

        if (context.initRequest.marker.getChildAt(0) == null) return;

        String tag = null;

        // Stays null when unselected, so a later pin click is read as a fresh selection.
        if (isLocationSelected(position)) tag = "";

        context.initRequest.marker.getChildAt(0).setTag(tag);

    }

    public boolean isContactIncluded() {
        return !isOneWay() && context.initRequest.position == SELECT_Destination;
    }


}
