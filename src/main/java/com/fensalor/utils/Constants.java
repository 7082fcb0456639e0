package com.fensalor.utils;

public class Constants {

    /**
     * Set by HomeActivity's location settings check; onResume starts the tracking service while
     * it is true.
     */
    public static boolean isLocationServiceEnable = false;
}
