/*
 * Supplies a full-size, faded overlay for the request screen that hosts the activity's progress
 * view. On API 19 and up, building it opens the system location settings if location mode is off.
 * getView must be called to create the ProgressView, which it stores on the activity.
 */
package ir.telritec.badpa.init.panel;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ir.telritec.badpa.R;
import ir.telritec.badpa.activity.RequestActivity;
import ir.telritec.badpa.view.ProgressView;

public class WaitingPanel {

    private RequestActivity context;
    private float[] dimen;

    public WaitingPanel(RequestActivity context, float[] dimen) {
        this.context = context;
        this.dimen = dimen;
        // Settings.Secure.getInt without a default throws when the setting is missing; any such
        // exception is only printed, so construction still succeeds.
        try {
            if (Build.VERSION.SDK_INT >= 19 && Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) ==
                    Settings.Secure.LOCATION_MODE_OFF) {
                Intent onGPS = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(onGPS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View getView() {
        RelativeLayout layout = new RelativeLayout(context);
        // The ProgressView is kept on the activity so other code can reach it through
        // context.progressView.
        context.progressView=new ProgressView(context,layout,dimen,0);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(p);
        if (Build.VERSION.SDK_INT >= 21)
            layout.setElevation(2);
        layout.setBackgroundResource(R.color.fade);
        // Clickable so touches are consumed by the overlay and do not reach views beneath it.
        layout.setClickable(true);
        return layout;
    }



}
