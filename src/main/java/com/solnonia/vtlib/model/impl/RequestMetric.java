/*
 * Mutable record tying a user server id to a sync object type, a timestamp and an HTTP method. It
 * can be filled through the four-argument constructor or through chainable setters after the empty
 * constructor.
 */
package com.solnonia.vtlib.model.impl;

import com.solnonia.vtlib.remote.HttpMethod;
import com.solnonia.vtlib.sync.model.SyncObjectType;

import org.joda.time.DateTime;

public class RequestMetric extends Model {

    private long userServerId;
    private org.joda.time.DateTime timestamp;
    private SyncObjectType objectType;
    private HttpMethod method;

    public RequestMetric() {
    }

    /**
     * The first argument becomes userServerId, not a record id.
     */
    public RequestMetric(long id, SyncObjectType objType, org.joda.time.DateTime timestamp, HttpMethod method) {
        this.userServerId = id;
        this.objectType = objType;
        this.timestamp = timestamp;
        this.method = method;
    }

    public SyncObjectType getObjectType() {
        return this.objectType;
    }

    public RequestMetric setObjectType(SyncObjectType objectType) {
        this.objectType = objectType;
        return this;
    }

    public DateTime getTimestamp() {
        return this.timestamp;
    }

    public RequestMetric setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public long getUserServerId() {
        return this.userServerId;
    }

    public RequestMetric setUserServerId(long id) {
        this.userServerId = id;
        return this;
    }

    public HttpMethod getMethod() {
        return this.method;
    }

    /**
     * Unlike the other setters it returns void, so it cannot appear in the middle of a setter
     * chain.
     */
    public void setMethod(HttpMethod method) {
        this.method = method;
    }
}
