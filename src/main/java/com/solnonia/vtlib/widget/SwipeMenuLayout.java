package com.solnonia.vtlib.widget;

public class SwipeMenuLayout {
}
