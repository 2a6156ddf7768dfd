package com.solnonia.model;

import com.solnonia.model.impl.RestState;

import org.joda.time.DateTime;

public interface IModel {

    void setRestState(RestState restState);
    boolean isEqualTo(Object other);

    /**
     * The local id, server id and version number are primitive longs, while the last changed date
     * is a DateTime.
     */
    long getLocalId();
    long getServerId();
    long getVersionNum();
    DateTime getLastChangedDate();
    RestState getRestStateValue();

    void setLocalId(long id);
    void setServerId(long serverId);
    void setVersionNum(long versionNum);
    void setLastChangedDate(DateTime lastChangedDate);
}
