/*
 * Declares a final class with no state, so instances differ only by identity.
 */
package com.solnonia.vtlib.events;

public final class EmptyEvent {
}
