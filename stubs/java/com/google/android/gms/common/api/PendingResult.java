/*
 * Stand-in for Google Play services (stubs/): the served client library only binds to the Play
 * services app of a phone, which the host here lacks. Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result known at once, handed to the callback on the main looper. */
public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
