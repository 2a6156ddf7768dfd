/*
 * Pairs each authentication action with the note text for its remark, read through getNote; the
 * outer class only wraps the enum.
 */
package com.solnonia.vtlib.driverevents;

/**
 * Driver authentication remarks.
 */
public class AuthenticationEvent {

    public enum AuthenticationAction {
        DRIVER_AUTHENTICATE("Driver authenticated"),
        DRIVER_UNAUTHENTICATE("Driver unauthenticated");

        private final String note;

        AuthenticationAction(String note) {
            this.note = note;
        }

        public String getNote() {
            return note;
        }
    }
}
