/*
 * The four HTTP verbs as named constants.
 */
package com.solnonia.vtlib.remote;

public enum HttpMethod {
    GET,
    PUT,
    POST,
    DELETE
}
