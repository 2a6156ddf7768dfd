/*
 * Passes a click on an Android view to a listener.
 */
package com.solnonia.vtlib.poi.callback;

import android.view.View;

public interface ViewCallback {
    void onViewClicked(View view);
}
