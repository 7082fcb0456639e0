/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag. Only the members the app calls.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {

    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
