/*
 * Records a built driver history record, and separately records an event at a given time.
 */
package com.solnonia.vtlib.history;

import com.solnonia.model.IDriverHistory;

import org.joda.time.DateTime;

public interface EldEventActions {

    /**
     * BaseHistoryRecorder ignores the returned record and keeps using the one it passed in.
     */
    IDriverHistory recordEldEvent(IDriverHistory history);

    void recordEldEventAt(DateTime toDateTime);
}
