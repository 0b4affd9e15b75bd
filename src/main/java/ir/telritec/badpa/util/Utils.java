/*
 * Static helpers that read and write the app's default SharedPreferences: a sign-in flag, a stored
 * width and height, a hint flag, a token, a credit amount and a terms state. Every write uses
 * apply, so it is queued to disk asynchronously while reads in the same process see it at once.
 * removeData clears only some of these keys; the token, cash and dimensions stay in place.
 */
package ir.telritec.badpa.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Utils {
    private static final String SIGNED = "SIGNED";
    private static final String WIDTH = "WIDTH";
    private static final String HEIGHT = "HEIGHT";
    private static final String HINT = "HINT";
    private static final String TOKEN = "TOKEN";
    private static final String CASH = "CASH";
    private static final String TERMS = "TERMS";
    private static final String TERMS_VALID = "TERMS_VALID";
    private static final String TERMS_NOT_VALID = "TERMS_NOT_VALID";

    public static boolean isSigned(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(SIGNED, false);
    }

    public static void setSigned(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(SIGNED, true).apply();
    }

    /**
     * True only when both keys exist; setDimen writes both in one edit, so they appear together.
     */
    public static boolean isDimen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.contains(WIDTH) && pref.contains(HEIGHT);
    }

    /**
     * Index 0 is stored as width and index 1 as height; an array shorter than two throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setDimen(float[] dimen, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(WIDTH, dimen[0]);
        editor.putFloat(HEIGHT, dimen[1]);
        editor.apply();
    }

    /**
     * Missing keys come back as 0, so a result of {0, 0} cannot tell stored zeros from absent
     * values; isDimen makes that distinction.
     */
    public static float[] getDimen(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return new float[]{pref.getFloat(WIDTH, 0), pref.getFloat(HEIGHT, 0)};
    }


    public static boolean isHintDisabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(HINT, false);
    }

    public static void setHintDisabled(Context context, boolean b) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putBoolean(HINT, b).apply();
    }

    public static void setToken(String token, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(TOKEN, null);
    }

    /**
     * Stored as text through String.valueOf: 1500 becomes "1500.0", and getCash returns that
     * string, not a number.
     */
    public static void setCash(double user_credit, Activity context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(CASH, String.valueOf(user_credit)).apply();
    }

    public static String getCash(Activity context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(CASH, null);
    }

    public static void removeData(Activity context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(SIGNED);
        editor.remove(TERMS);
        editor.remove(HINT);
        // This key is named literally and is not one of the constants above.
        editor.remove("PREF_USER");
        editor.apply();
    }

    /**
     * TERMS has three states: absent, TERMS_NOT_VALID, or any other value. When it is absent, a
     * sign-up call writes TERMS_NOT_VALID and returns false, so later calls also return false
     * until setTerms runs. A call that is not a sign-up returns true and writes nothing. Any
     * stored value other than TERMS_NOT_VALID counts as accepted.
     */
    public static boolean isTermed(Context context, boolean signUp) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String isValid = pref.getString(TERMS, null);
        if (isValid == null) {
            if (signUp) {
                pref.edit().putString(TERMS, TERMS_NOT_VALID).apply();
                return false;
            }
            return true;
        }
        return !isValid.equals(TERMS_NOT_VALID);
    }

    public static void setTerms(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(TERMS, TERMS_VALID).apply();
    }
}
