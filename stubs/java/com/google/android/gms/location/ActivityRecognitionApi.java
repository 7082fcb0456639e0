/*
 * Stand-in for Google Play services (stubs/): the served client library only binds to the Play
 * services app of a phone, which the host here lacks. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Records the PendingIntent that activity updates go to; the device (in a run, the host's
 * part) sends ActivityRecognitionResults through it.
 */
public class ActivityRecognitionApi {

    private PendingIntent updates;

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        updates = callbackIntent;
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (updates != null && updates.equals(callbackIntent)) {
            updates = null;
        }
    }

    /** Where the device sends activity updates, or null when none are requested. */
    public synchronized PendingIntent getUpdatesIntent() {
        return updates;
    }
}
