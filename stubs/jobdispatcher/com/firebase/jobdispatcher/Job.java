// Stand-in for Firebase JobDispatcher's job description (see FirebaseJobDispatcher).
package com.firebase.jobdispatcher;

import android.app.Service;

/**
 * Holds the settings copied from its builder for FirebaseJobDispatcher.schedule, which never reads
 * lifetime, so unlike the library a FOREVER job is not kept across a reboot.
 */
public final class Job {

    final Class<? extends Service> service;
    final String tag;
    final boolean recurring;
    final boolean replaceCurrent;
    final int lifetime;
    final int[] constraints;
    final JobTrigger trigger;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        recurring = builder.recurring;
        replaceCurrent = builder.replaceCurrent;
        lifetime = builder.lifetime;
        constraints = builder.constraints;
        trigger = builder.trigger;
    }

    public static final class Builder {
        private Class<? extends Service> service;
        private String tag;
        private boolean recurring;
        private boolean replaceCurrent;
        private int lifetime;
        private int[] constraints = new int[0];
        private JobTrigger trigger = Trigger.executionWindow(0, 0);

        Builder() {
        }

        public Builder setService(Class<? extends Service> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setRecurring(boolean recurring) {
            this.recurring = recurring;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public Builder setConstraints(int... constraints) {
            this.constraints = constraints;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        /**
         * Builds without checks, unlike the library's validating builder; a missing tag fails only
         * later, in schedule's hashCode call.
         */
        public Job build() {
            return new Job(this);
        }
    }
}
