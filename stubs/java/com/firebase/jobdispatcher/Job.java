/*
 * Replacement for Firebase JobDispatcher (stubs/; not served): a job runs at once, its
 * JobService started with the job's extras and tag. Only the members the app calls.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public class Job {

    final Class<? extends JobService> service;
    final String tag;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * In this stub the recurrence, lifetime, trigger, replace, retry and constraint setters
         * ignore their arguments, unlike the library, which keeps them on the built job.
         */
        public Builder setRecurring(boolean recurring) {
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
