/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag. Only the members the app calls.
 */
package com.firebase.jobdispatcher;

public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;
}
