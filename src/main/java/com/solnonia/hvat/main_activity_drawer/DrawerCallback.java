/*
 * Lets a drawer host receive refresh requests and edit-mode changes with the new state.
 */
package com.solnonia.hvat.main_activity_drawer;

public interface DrawerCallback {
    void onRefresh();
    void onEditModeChanged(boolean editMode);
}
