/*
 * Declares a final class with no fields; an instance carries nothing but its type.
 */
package com.solnonia.drivertraq.dialogs;

public final class EquipmentChangedEvent {}
