/*
 * Stand-in for Google Play services (stubs/): the served client library only binds to the Play
 * services app of a phone, which the host here lacks. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Travels as an intent extra; the first probable activity is the most probable. */
public class ActivityRecognitionResult implements Serializable {

    public static final String EXTRA = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(DetectedActivity... probableActivities) {
        this.probableActivities = new ArrayList<>(Arrays.asList(probableActivities));
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return probableActivities.get(0);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }
}
