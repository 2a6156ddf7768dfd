/*
 * Four states that StatusResolver.resolve returns for the log service.
 */
package com.solnonia.vtlib.services.service_logs.model;

public enum LogStatus {
    DISCONNECTED,
    ALL_GREEN,
    NO_DATA,
    UNKNOWN
}
