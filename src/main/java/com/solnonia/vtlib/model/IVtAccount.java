package com.solnonia.vtlib.model;

import com.solnonia.model.IModel;

/**
 * An account logged in on this device.
 */
public interface IVtAccount extends IModel {

    String getAccountName();
    boolean isPrimary();
    void setPrimary(boolean isPrimary);
    boolean isBackgroundAccount();
    void setBackgroundAccount(boolean isBackgroundAccount);
}
