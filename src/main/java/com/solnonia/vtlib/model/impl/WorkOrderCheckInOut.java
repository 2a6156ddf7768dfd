package com.solnonia.vtlib.model.impl;

import org.joda.time.DateTime;

/**
 * One check-in to a work order and its check-out. A check-out at the epoch (0 ms) means the
 * work order is still checked in. The work order is referenced by its localId.
 */
public class WorkOrderCheckInOut extends Model {

    private DateTime checkIn = new DateTime(0);
    private DateTime checkOut = new DateTime(0);
    private String userEmail;
    private long userServerId;
    private long workOrderId;

    public DateTime getCheckIn() {
        return checkIn;
    }

    public void setCheckIn(DateTime checkIn) {
        this.checkIn = checkIn;
    }

    public DateTime getCheckOut() {
        return checkOut;
    }

    public void setCheckOut(DateTime checkOut) {
        this.checkOut = checkOut;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
    }
}
