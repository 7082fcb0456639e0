/*
 * Stand-in for Google Play services (stubs/): the served client library only binds to the Play
 * services app of a phone, which the host here lacks. Only the members the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
