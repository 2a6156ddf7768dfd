/*
 * Declares an empty listener interface with no methods to implement.
 */
package com.solnonia.model;

public interface IDailyCacheChangedListener {

}
