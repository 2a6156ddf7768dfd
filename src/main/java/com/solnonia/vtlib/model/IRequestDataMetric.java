package com.solnonia.vtlib.model;

import com.solnonia.model.IModel;

import org.joda.time.DateTime;

/**
 * Sizes and timing of one request to the server.
 */
public interface IRequestDataMetric extends IModel {

    long getCompressedRequestLength();
    long getRequestLength();
    long getResponseLength();
    long getCompressedResponseLength();
    DateTime getStartTimestamp();
    DateTime getEndTimestamp();
    String getUser();
    String getUrl();
}
