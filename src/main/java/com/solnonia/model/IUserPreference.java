/*
 * Describes one user preference: a String key and value with a PrefType, an owning user id, a
 * revision and a default flag. Its setters return the preference itself for chaining, and
 * getRevision has no setter.
 */
package com.solnonia.model;

import com.solnonia.model.impl.PrefType;

import java.io.Serializable;

public interface IUserPreference extends IModel, Serializable {

    IUserPreference setId(long id);

    IUserPreference setPrefType(PrefType prefType);

    IUserPreference setValue(String value);

    String getValue();

    long getId();

    IUserPreference setUserId(long userId);

    IUserPreference setKey(String key);

    PrefType getPrefType();

    int getRevision();

    long getUserId();

    String getKey();

    boolean isDefault();

}
