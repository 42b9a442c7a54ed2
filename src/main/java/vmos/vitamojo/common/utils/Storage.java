/*
 * Reads and writes boolean and string entries in the default SharedPreferences of the given
 * activity, printing each write and removal to standard output. Writes use commit, so they are
 * synchronous and finished when the method returns. A failed read overwrites the key with a
 * default of the expected type.
 */
package vmos.vitamojo.common.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Storage {

    private final Activity activity;

    public Storage(Activity action) {
        this.activity = action;
    }

    public Boolean loadBoolean(String key) {

        Boolean aBoolean = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        try {
            // getBoolean throws ClassCastException when the key holds a value of another type, and
            // the catch then overwrites it with false. A missing key also yields false, so the
            // result is never null.
            aBoolean = prefs.getBoolean(key, false);
        } catch (Exception e) {
            save(key, false);
            aBoolean = false;
        }

        return aBoolean;
    }

    public String loadString(String key) {

        String string = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        try {
            // A missing key returns null, while a key holding another type is replaced by an empty
            // string that is also returned, so callers must handle both outcomes.
            string = prefs.getString(key, null);
        } catch (Exception e) {
            string = "";
            save(key, string);
        }

        return string;
    }

    public void save(String key, String value) {

        System.out.println("Saving key \"" + key + "\" with value \"" + value + "\"");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);
        editor.commit();

    }

    public void save(String key, Boolean bool) {

        // bool must not be null, since toString is called on it before saving.
        System.out.println("Saving key \"" + key + "\" with value \"" + bool.toString() + "\"");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(key, bool);
        editor.commit();

    }

    public void remove(String key) {

        System.out.println("Removing key \"" + key + "\"");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);

        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(key);
        editor.commit();

    }
}
