package com.solnonia.model;

import java.util.Map;

/**
 * The field map holds names and values only as strings. Both members are deprecated.
 */
public interface IFields extends IModel {

    /**
     * Returns a string map of field name/value pairs.
     */
    @Deprecated
    Map<String, String> getFieldMap();

    /**
     * Sets a single field value.
     */
    @Deprecated
    IFields setField(String key, String value);
}
