/*
 * Serializable holder for a list of untyped entries that starts empty; its nested Companion has
 * only a private constructor and no members.
 */
package com.solnonia.vtlib.services.service_logs.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class LogBuffer implements Serializable {
    private List<Object> entries = new ArrayList<Object>();

    public static final Companion Companion = new Companion();


    public static final class Companion {
        private Companion() {
        }
    }
}
