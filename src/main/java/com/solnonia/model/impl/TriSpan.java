package com.solnonia.model.impl;

import org.joda.time.Duration;

/**
 * A limit, the part of it used and the part left (limit minus used, negative once exceeded).
 */
public class TriSpan {

    public final Duration limit;
    public final Duration used;
    public final Duration left;

    public TriSpan(Duration limit, Duration used) {
        this.limit = limit;
        this.used = used;
        this.left = limit.minus(used);
    }
}
