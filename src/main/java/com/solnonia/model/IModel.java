package com.solnonia.model;

import com.solnonia.model.impl.RestState;

import org.joda.time.DateTime;

public interface IModel {

    void setRestState(RestState restState);
    boolean isEqualTo(Object other);

    /**
     * Created, updated and deleted times are primitive longs, while the synced time is a DateTime.
     */
    long getCreatedAt();
    long getUpdatedAt();
    long getDeletedAt();
    DateTime getSyncedAt();
    RestState getRestStateValue();

    void setCreatedAt(long createdAt);
    void setUpdatedAt(long updatedAt);
    void setDeletedAt(long deletedAt);
    void setSyncedAt(DateTime syncedAt);
}
