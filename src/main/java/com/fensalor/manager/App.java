package com.fensalor.manager;

import android.app.Application;
import android.content.Context;

import com.fensalor.R;

/**
 * Keeps the application context for the services, and reads the server addresses from the
 * string resources at start.
 */
public class App extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Configurations.BASE_URL = getString(R.string.base_url);
        Configurations.GEOCODE_URL = getString(R.string.geocode_url);
    }

    public static Context getContext() {
        return context;
    }
}
