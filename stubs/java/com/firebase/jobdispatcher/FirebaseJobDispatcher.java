/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag. Only the members the app calls.
 */
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Starts the job's service with its extras and tag; throws when it can't be started. */
    public void mustSchedule(Job job) {
        Intent intent = new Intent(driver.context, job.service);
        if (job.extras != null) {
            intent.putExtras(job.extras);
        }
        intent.putExtra(JobService.EXTRA_TAG, job.tag);
        if (driver.context.startService(intent) == null) {
            throw new IllegalStateException("Could not schedule job " + job.tag);
        }
    }
}
