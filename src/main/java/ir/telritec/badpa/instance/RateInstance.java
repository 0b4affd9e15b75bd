/*
 * Keeps ratings per order id and decides when the main activity should be sent to a shipment for
 * rating, all in the default shared preferences. check walks the sent shipments and redirects to
 * at most one unrated shipment whose rating prompt has not been shown yet. On the very first check
 * it only marks every unrated shipment as shown, without any redirect, and then sets the first-run
 * flag, so only shipments that turn up later trigger a redirect.
 */
package ir.telritec.badpa.instance;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ir.telritec.badpa.activity.MainActivity;
import ir.telritec.badpa.model.shipment.ShipmentModel;

public class RateInstance {
    private static final String PREF_BASE = "P_RATING_";
    private static final String PREF_SHOWED = "P_SHOWED_";
    private static final String PREF_FIRST = "P_FIRST_";

    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static float getRating(String order_id, Context context) {
        // Stays 0 for a null id or a missing key.
        float rating = 0;
        if (order_id != null) {
            try {
                rating = getPref(context).getFloat(PREF_BASE + order_id, 0f);
            } catch (Exception e) {
                e.printStackTrace();
                getPref(context).edit().remove(PREF_BASE + order_id).apply();
            }
        }
        return rating;
    }

    public static void setRating(String order_id, Context context, float rating) {
        if (order_id != null) {
            SharedPreferences.Editor editor = getPref(context).edit();
            // Both changes go through one editor, so the final value is the new float.
            editor.remove(PREF_BASE + order_id);
            editor.putFloat(PREF_BASE + order_id, rating);
            editor.apply();
        }
    }

    private static boolean isRatedShowed(String order_id, Context context) {
        // Only the key's presence matters; the stored string is never read.
        return getPref(context).contains(PREF_SHOWED + order_id);
    }

    private static void setRatedShowed(String order_id, Context context) {
        getPref(context).edit().putString(PREF_SHOWED + order_id, order_id).apply();
    }

    public static void check(MainActivity context) {
        boolean isFirst = isFirst(context);
        if (DataInstance.getInstance().getSend_list() != null && DataInstance.getInstance().getSend_list().size() > 0) {
            for (ShipmentModel model : DataInstance.getInstance().getSend_list()) {
                if (model != null && model.getRide_0() != null && model.getRide_0().getTracking_code() != null
                        && model.getRide_0().getRating() == 0) {
                    if (isFirst) {
                        setRatedShowed(model.getRide_0().getTracking_code(), context);
                    } else {
                        if (!isRatedShowed(model.getRide_0().getTracking_code(), context)) {
                            setRatedShowed(model.getRide_0().getTracking_code(), context);
                            redirect(context, model);
                            // Returns after the first redirect, so at most one happens per call.
                            return;
                        }
                    }
                }
            }
        }
        // Reached only when no redirect happened; on the first run this records that the initial
        // marking pass is done.
        if (isFirst)
            setFirst(context);
    }

    private static void redirect(MainActivity context, ShipmentModel model) {
        context.redirect(model, false);
    }

    private static void setFirst(MainActivity context) {
        getPref(context).edit().putString(PREF_FIRST, PREF_FIRST).apply();
    }

    private static boolean isFirst(MainActivity context) {
        // True until setFirst has stored the flag key.
        return !getPref(context).contains(PREF_FIRST);
    }
}
