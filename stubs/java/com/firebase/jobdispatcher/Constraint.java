/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag. Only the members the app calls.
 */
package com.firebase.jobdispatcher;

public final class Constraint {

    public static final int ON_ANY_NETWORK = 2;
}
