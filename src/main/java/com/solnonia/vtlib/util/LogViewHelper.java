package com.solnonia.vtlib.util;

/**
 * Held by the log view as an optional helper; the log view calls no member of it.
 */
public class LogViewHelper {
}
