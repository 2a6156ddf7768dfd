/*
 * Serializable name and value pair whose setters return the same object, so a property can be
 * built in one chained expression.
 */
package com.solnonia.vtlib.model.impl;

import java.io.Serializable;

public class AccountProperty extends Model implements Serializable {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public AccountProperty setName(String name) {
        this.name = name;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AccountProperty setValue(String value) {
        this.value = value;
        return this;
    }

}
