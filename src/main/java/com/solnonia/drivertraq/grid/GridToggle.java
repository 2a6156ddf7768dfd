/*
 * Holds one enabled flag, fixed at construction and exposed read-only.
 */
package com.solnonia.drivertraq.grid;

public class GridToggle {
    private boolean isEnabled;

    public GridToggle(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
