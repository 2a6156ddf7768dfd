/*
 * A checked exception that carries only a message.
 */
package com.pt.sdk;

public class TrackerNotFoundException extends Exception {
    public TrackerNotFoundException(String msg) {
        super(msg);
    }
}
