/*
 * Describes one sync request. Account, object type, sync type, priority, cancel-on-error flag and
 * optional count server type are fixed by the builder, while started and lastSyncTime are changed
 * afterwards by SyncManager's receiver and timeout check. Equality and hash code use only account
 * and object type, which is what lets SyncManager treat a new request as a duplicate of a pending
 * one. The nested builder supplies defaults and checks the two identity fields in build().
 */
package com.solnonia.vtlib.sync.syncadapter;

import android.accounts.Account;

import com.solnonia.vtlib.sync.model.SyncObjectType;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.sync.syncadapter.SyncManager.SyncPriority;

import org.joda.time.DateTime;

public class SyncRequest {

    private final Account account;
    private final SyncType syncType;
    private final SyncObjectType objectType;
    private final SyncPriority priority;
    private final boolean cancelOnError;
    private final SyncObjectType countServerType;
    /**
     * Mutable tracking state outside equals and hashCode, so changing it never affects matching in
     * SyncManager's map; both start as false and null.
     */
    private boolean started;
    private DateTime lastSyncTime;

    /**
     * Only reachable through build(), so account and objectType are never null here.
     */
    private SyncRequest(SyncRequestBuilder builder) {
        this.syncType = builder.syncType;
        this.account = builder.account;
        this.objectType = builder.objectType;
        this.countServerType = builder.countServerType;
        this.priority = builder.priority;
        this.cancelOnError = builder.cancelOnError;
    }

    public SyncType getSyncType() {
        return syncType;
    }

    public Account getAccount() {
        return account;
    }

    public SyncObjectType getObjectType() {
        return objectType;
    }

    public SyncObjectType getCountServerType() {
        return countServerType;
    }

    public SyncPriority getPriority() {
        return priority;
    }

    public boolean isCancelOnError() {
        return cancelOnError;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public DateTime getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(DateTime lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    // Requests are equal when they target the same account and object type
    @Override
    public boolean equals(Object other) {
        // A null argument fails instanceof and returns false.
        if (other instanceof SyncRequest) {
            if (other == this) return true;

            SyncRequest o = (SyncRequest)other;

            // A non-null account is guaranteed by build(); object type is compared by reference.
            if (account.equals(o.account) && objectType == o.objectType) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal requests hash alike.
        int result = 17;
        result = 31 * result + account.hashCode();
        result = 31 * result + objectType.hashCode();
        return result;
    }

    public static class SyncRequestBuilder {

        /**
         * An empty builder yields an incremental ALL request at normal priority, with
         * cancelOnError false and no count server type.
         */
        private SyncType syncType = SyncType.INCREMENTAL_SYNC;
        private SyncObjectType objectType = SyncObjectType.ALL;
        private SyncPriority priority = SyncPriority.SYNC_NORMAL;
        private Account account;
        private SyncObjectType countServerType;
        private boolean cancelOnError;

        public SyncRequestBuilder() {
        }

        /**
         * Used by SyncManager's hasPending probes, which need only the two fields that equals
         * compares.
         */
        public SyncRequestBuilder(Account account, SyncObjectType objectType) {
            this.account = account;
            this.objectType = objectType;
        }

        public SyncRequestBuilder setSyncType(SyncType syncType) {
            this.syncType = syncType;
            return this;
        }

        public SyncRequestBuilder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public SyncRequestBuilder setObjectType(SyncObjectType objectType) {
            this.objectType = objectType;
            return this;
        }

        public SyncRequestBuilder setPriority(SyncPriority priority) {
            this.priority = priority;
            return this;
        }

        public SyncRequestBuilder setCountServerType(SyncObjectType countServerObjectType) {
            this.countServerType = countServerObjectType;
            return this;
        }

        public SyncRequestBuilder setCancelOnError(boolean cancelOnError) {
            this.cancelOnError = cancelOnError;
            return this;
        }

        /**
         * Only account and object type are checked; a null passed to setSyncType, setPriority or
         * setCountServerType is kept.
         */
        public SyncRequest build() {

            if (account == null) {
                throw new IllegalArgumentException("An account is required.");
            }

            if (objectType == null) {
                throw new IllegalArgumentException("severObjectType is required.");
            }

            return new SyncRequest(this);
        }
    }
}
