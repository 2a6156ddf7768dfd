/*
 * Holds the single outcome label that EventReporter passes as the second argument of every
 * analytics event.
 */
package com.solnonia.vtlib.analytics;

public final class OutcomeLabels {
    public static final OutcomeLabels INSTANCE = new OutcomeLabels();
    private static final String outcome = "Outcome";

    private OutcomeLabels() {
    }

    public final String getOutcome() {
        return outcome;
    }


}
