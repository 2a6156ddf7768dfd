/*
 * Names an edit reason and records whether it is the default and whether it is enabled; only the
 * name and the enabled flag can be read back.
 */
package com.solnonia.vtlib.model.impl;

public class EditReason {

    private String name;
    private boolean isDefault;
    private boolean isEnabled;

    public EditReason(String name, boolean isDefault, boolean isEnabled) {
        this.name = name;
        this.isDefault = isDefault;
        this.isEnabled = isEnabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return isEnabled;
    }
}
