/*
 * Declares an empty, non-final class with only the default constructor.
 */
package com.solnonia.vtlib.events;

public class Placeholder {
}
