/*
 * Tells a listener which place types are now checked in the filter.
 */
package com.solnonia.vtlib.poi.callback;

import com.solnonia.vtlib.poi.PoiListFragment.SortType;

import java.util.ArrayList;

public interface PlaceFilterCallback {
    void onFilterChanged(ArrayList<SortType> checkList);
}
