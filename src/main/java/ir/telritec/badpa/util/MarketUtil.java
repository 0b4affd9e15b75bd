/*
 * Counts calls from MainActivity in default SharedPreferences and, on the fifth call, opens this
 * app's page in a specific store app when that app is installed. The count is stored as a string
 * under one key. Calls after the fifth leave it unchanged, so the prompt is shown at most once.
 */
package ir.telritec.badpa.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import ir.telritec.badpa.activity.MainActivity;

public class MarketUtil {
    
    private final static String RATED = "RATED";
    private final static int MAX_COUNT = 5;

    private static String getRated(Context context) {

        // Null means check has never run.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(RATED, null);
    }


    private static void setRated(Context context , int count) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        pref.edit()
                .putString(RATED, String.valueOf(count))
                .apply();
    }


    private static boolean havePackage(Context context) {

        try {
            // Returns true only if the store package is installed; a missing package is printed
            // and returns false.
            context.getPackageManager()
                    .getPackageInfo("com.farsitel.bazaar", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private static void runRating(Activity context) {
        try {

            if (havePackage(context)) {
                // The intent is limited to the store package and names this app's package id, so
                // nothing opens when the store is absent.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setData(Uri.parse("bazaar://details?id=" + context.getPackageName()));
                intent.setPackage("com.farsitel.bazaar");
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts the checks up to MAX_COUNT and asks for a rating once, when the count reaches it.
     */
    public static void check(MainActivity context) {
        String rated = getRated(context);
        // For example, the first call reads null and stores 1. The fifth call reads 4, stores 5
        // and opens the store. Every later call reads 5 and does nothing.
        int count = rated == null ? 0 : Integer.parseInt(rated);
        if (count < MAX_COUNT) {
            setRated(context, count + 1);
            if (count + 1 == MAX_COUNT)
                runRating(context);
        }
    }
}
