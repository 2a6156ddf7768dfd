/*
 * Declares one click hook whose caller passes any number of untyped arguments.
 */
package com.solnonia.vtlib.form.perform;

public interface ActionCallback {

    public abstract void onClick(Object... params);
}
