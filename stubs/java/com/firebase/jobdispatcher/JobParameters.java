/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag. Only the members the app calls.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class JobParameters {

    private final String tag;
    private final Bundle extras;

    JobParameters(String tag, Bundle extras) {
        this.tag = tag;
        this.extras = extras;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }
}
