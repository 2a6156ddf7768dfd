/*
 * Lets callers set and read the screen state and refresh the title bar.
 */
package com.solnonia.vtlib.poi;

import com.solnonia.vtlib.poi.enums.CurrentUIType;

public interface PoiView {
    void setState(CurrentUIType currentUIType);
    CurrentUIType getState();
    void updateTitleBar();
}
