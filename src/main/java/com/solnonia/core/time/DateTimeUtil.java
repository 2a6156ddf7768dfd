package com.solnonia.core.time;

public class DateTimeUtil {
}
