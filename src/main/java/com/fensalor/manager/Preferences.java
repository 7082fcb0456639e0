/*
 * Wraps one private SharedPreferences file behind a process-wide singleton, keyed by the names of
 * the Key enum constants instead of free strings. Each write opens an editor and calls commit,
 * which writes to disk synchronously on the calling thread, so the value is stored before the
 * method returns.
 */
package com.fensalor.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <ul>
 * <li>This Class is used As Singleton,</li>
 * <li>An interface To Adding and Reading Single Type Value in Preferences.</li>
 * </ul>
 */
public class Preferences {

    private static final String SHARED_PREFERENCES_NAME = "android.support.compat";

    /**
     * Stored keys are the constant names from name(), so renaming a constant leaves values saved
     * under the old name unreachable.
     */
    public enum Key {
        KEY_USER,
        KEY_CONFIGURATION,
        KEY_EMAIL,
        KEY_PREVIOUS_ACTIVITY_TYPE,
        INIT_LOCATION,
        INIT_DATE,
        NOFTIFICATION_ID,
        IS_RUNNING,
        CURRENT_LOCATION
    }

    private final SharedPreferences sharedPreferences;
    private static Preferences Instance;

    public static synchronized Preferences getInstance(Context context) {

        if (Instance == null) {
            Instance = new Preferences(context.getApplicationContext());
        }
        return Instance;
    }

    private Preferences(Context context) {
        this.sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void putInt(Key key, int value) {
        sharedPreferences.edit().putInt(key.name(), value).commit();
    }

    /**
     * SharedPreferences throws ClassCastException if the key holds another type, e.g. reading
     * KEY_USER as an int.
     */
    public int getInt(Key key, int defaultValue) {
        return sharedPreferences.getInt(key.name(), defaultValue);
    }

    public void putLong(Key key, long value) {
        sharedPreferences.edit().putLong(key.name(), value).commit();
    }

    public long getLong(Key key, long defaultValue) {
        return sharedPreferences.getLong(key.name(), defaultValue);
    }

    public void putBoolean(Key key, boolean value) {
        sharedPreferences.edit().putBoolean(key.name(), value).commit();
    }

    public boolean getBoolean(Key key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key.name(), defaultValue);
    }

    public void putString(Key key, String value) {
        sharedPreferences.edit().putString(key.name(), value).commit();
    }

    public String getString(Key key) {
        return sharedPreferences.getString(key.name(), null);
    }

    /**
     * The second argument is the default returned when the key is absent, not a value to store.
     */
    public String getString(Key key, String value) {
        return sharedPreferences.getString(key.name(), value);
    }

    public boolean contains(Key key) {
        return sharedPreferences.contains(key.name());
    }

    public void remove(Key key) {
        sharedPreferences.edit().remove(key.name()).commit();
    }

    /**
     * Removes every key in this file, including the saved user and email.
     */
    public void clearPreferences() {
        sharedPreferences.edit().clear().commit();
    }

}
