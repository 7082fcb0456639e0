/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag, and stopped when its jobs are finished. Only
 * the members the app calls.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    /** RetryStrategy.DEFAULT_EXPONENTIAL's first wait. */
    private static final long RETRY_DELAY_MILLIS = 30000;

    private int runningJobs;

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();
        String tag = extras.getString(EXTRA_TAG);
        extras.remove(EXTRA_TAG);
        JobParameters job = new JobParameters(tag, extras);
        runningJobs++;
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    /**
     * Ends a job that onStartJob left running. One that needs rescheduling starts again after the
     * retry wait; the service stops when no job is left running.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (needsReschedule) {
            final Intent again = new Intent(this, getClass()).putExtras(job.getExtras()).putExtra(EXTRA_TAG, job.getTag());
            final Context app = getApplicationContext();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.startService(again);
                }
            }, RETRY_DELAY_MILLIS);
        }
        if (--runningJobs == 0) {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
