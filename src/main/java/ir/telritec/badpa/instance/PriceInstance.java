/*
 * Saves and loads a UltimatePriceModel for each tracking code as Gson JSON in the default shared
 * preferences, keyed by a fixed prefix plus the code.
 */
package ir.telritec.badpa.instance;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import ir.telritec.badpa.model.UltimatePriceModel;

public class PriceInstance {
    private static final String PREF_PRICE = "P_E_";

    public static UltimatePriceModel get(String tracking_code, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String data = pref.getString(PREF_PRICE + tracking_code, null);
        // Returns null when nothing was stored for this code.
        return data != null ? new Gson().fromJson(data, UltimatePriceModel.class) : null;
    }

    public static void set(UltimatePriceModel model, String tracking_code, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(PREF_PRICE + tracking_code, new Gson().toJson(model)).apply();
    }
}
