/*
 * Keeps a persistent set of string ids in the default shared preferences under one key, so callers
 * can record an id, test whether it was recorded and forget it. A null id is ignored by add and
 * remove and is never reported as saved.
 */
package ir.telritec.badpa.instance;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class ThreadWorker {

    private static final String PREF_IDS = "PREF_IDS";
    private static final String TAG = "ThreadWorker";

    public static boolean isSaved(String id, Context context) {
        if (id == null)
            return false;
        SharedPreferences preferences = getPref(context);
        // The set is only read here, so it is used without copying; an empty set stands in when
        // none is stored.
        Set<String> ids = preferences.getStringSet(PREF_IDS, new HashSet<String>());
        return ids.contains(id);
    }

    public static void add(String id, Context context) {
        if (id != null) {
            SharedPreferences preferences = getPref(context);
            // Copy, since the set returned by SharedPreferences must not be modified
            Set<String> ids = new HashSet<>(preferences.getStringSet(PREF_IDS, new HashSet<String>()));
            ids.add(id);
            preferences.edit().putStringSet(PREF_IDS, ids).apply();
        }
    }

    public static void remove(String id, Context context) {
        if (id != null) {
            SharedPreferences preferences = getPref(context);
            // Copied for the same reason as in add; removing an id that is not present still
            // writes the set back.
            Set<String> ids = new HashSet<>(preferences.getStringSet(PREF_IDS, new HashSet<String>()));
            ids.remove(id);
            preferences.edit().putStringSet(PREF_IDS, ids).apply();
        }
    }

    private static SharedPreferences getPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


}
