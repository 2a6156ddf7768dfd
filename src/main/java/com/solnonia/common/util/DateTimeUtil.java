package com.solnonia.common.util;

public class DateTimeUtil {
}
