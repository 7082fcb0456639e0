/*
 * Holds app-wide settings: mode constants with APPLICATION_MODE fixed at compile time, static
 * mutable URL strings, and one lazily built instance whose getURL returns the current BASE_URL.
 */
package com.fensalor.manager;

import android.content.Context;

public class Configurations {

    private static final String TAG = Configurations.class.getSimpleName();

    public static final int MODE_LOCAL = 0;
    public static final int MODE_DEVELOPMENT = 1;
    public static final int MODE_STAGING = 2;
    public static final int MODE_PRODUCTION = 3;
    public static final int APPLICATION_MODE = MODE_STAGING;

    public static String BASE_URL = "";
    public static String GEOCODE_URL = "";

    private static Configurations Instance;
    private final Context context;

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their context
     * argument.
     */
    public static synchronized Configurations getInstance(Context context) {

        if (Instance == null) {
            Instance = new Configurations(context);
        }

        return Instance;
    }

    private Configurations(Context context) {
        // Keeps the application context so no Activity is held by the static instance.
        this.context = context.getApplicationContext();
    }

    public String getURL() {
        return BASE_URL;
    }
}
