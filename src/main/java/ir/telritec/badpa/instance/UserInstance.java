/*
 * Persists the current user as Gson JSON under one key in the default shared preferences. setCash
 * rewrites only the balance by reading the stored user, changing it and saving it again.
 */
package ir.telritec.badpa.instance;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import ir.telritec.badpa.model.user.UserModel;

public class UserInstance {
    public static final String USER = "PREF_USER";

    public static void saveUser(UserModel user_model, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(USER, new Gson().toJson(user_model)).apply();
    }

    public static UserModel getUser(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Gson returns null for a null string, so this gives null when no user has been saved.
        return new Gson().fromJson(pref.getString(USER, null), UserModel.class);
    }

    /**
     * Precondition: a user must have been saved earlier, since the loaded model is changed
     * directly.
     */
    public static void setCash(double balance, Context context) {
        UserModel user = getUser(context);
        user.setBalance(balance);
        saveUser(user, context);
    }
}
