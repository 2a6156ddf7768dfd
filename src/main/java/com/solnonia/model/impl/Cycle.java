package com.solnonia.model.impl;

/**
 * Duty cycles. Stored and sent by name(); the order is the order of the rule sets in
 * com.solnonia.hos.limits (US, Alaska, the states, Canada, Alberta).
 */
public enum Cycle {
    US60hr7days,
    US70hr8days,
    Alaska70hr7days,
    Alaska80hr8days,
    Alabama60hr7days,
    Alabama70hr8days,
    California80hr8days,
    Florida70hr7days,
    Florida80hr8days,
    Illinois60hr7days,
    Illinois70hr8days,
    Maryland70hr7days,
    Maryland80hr8days,
    Massachusetts60hr7days,
    Massachusetts70hr8days,
    Michigan60hr7days,
    Michigan70hr8days,
    NewHampshire60hr7days,
    NewHampshire70hr8days,
    NewYork60hr7days,
    NewYork70hr8days,
    NorthCarolina70hr7days,
    NorthCarolina80hr8days,
    Pennsylvania60hr7days,
    Pennsylvania70hr8days,
    SouthCarolina70hr7days,
    SouthCarolina80hr8days,
    Tennessee60hr7days,
    Tennessee70hr8days,
    Texas70hr7days,
    Vermont60hr7days,
    Vermont70hr8days,
    Virginia70hr7days,
    Virginia80hr8days,
    Wisconsin70hr7days,
    Wisconsin80hr8days,
    Can70hr7daysSouth,
    Can120hr14daysSouth,
    Can80hr7daysNorth,
    Can120hr14daysNorth,
    Alberta
}
