/*
 * Shared key listener that reports every key as unhandled by returning false, which leaves the
 * dialog's normal key processing in place.
 */
package com.solnonia.drivertraq.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class NoOpKeyListener implements DialogInterface.OnKeyListener {
    public static final NoOpKeyListener INSTANCE = new NoOpKeyListener();

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
