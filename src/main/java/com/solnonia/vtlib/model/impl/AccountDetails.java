/*
 * Read-only account record with a token, name, uuid and a nested feature set; no code here assigns
 * the fields.
 */
package com.solnonia.vtlib.model.impl;

public class AccountDetails extends Model {

    private String accountToken;
    private String name;
    private String uuid;
    private Features features;

    public String getAccountToken() {
        return accountToken;
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public Features getFeatures() {
        return features;
    }

    /**
     * A non-static inner class, so each Features instance holds a reference to its enclosing
     * AccountDetails.
     */
    public class Features {
        private boolean ifta;

        public boolean isIfta() {
            return ifta;
        }
    }
}
