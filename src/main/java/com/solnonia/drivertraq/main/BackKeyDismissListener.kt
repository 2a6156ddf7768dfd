/*
 * A dialog key listener that never consumes a key: onKey returns false for every key code, Back
 * included, so the dialog's default key handling still runs. The companion holds one shared
 * instance.
 */
package com.solnonia.drivertraq.main

import android.content.DialogInterface
import android.view.KeyEvent

internal class BackKeyDismissListener : DialogInterface.OnKeyListener {

    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.repeatCount
        }
        return false
    }

    companion object {
        val instance = BackKeyDismissListener()
    }

}
