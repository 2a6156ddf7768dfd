/*
 * Callback that receives the SyncState tag of the marker that was selected.
 */
package com.solnonia.vtlib.google_map.listeners;

import com.solnonia.vtlib.google_map.SyncState;

public interface MarkerSelectListener {

    void onMarkerSelected(SyncState clickedMarkerTag);
}
