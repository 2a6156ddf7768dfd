package com.solnonia.vtlib.preferences

import android.view.View

/**
 * Requests focus for a given view.
 */
internal class RequestFocusRunnable(private val v: View) : Runnable {
    /**
     * Must run on the view's UI thread, as View methods require.
     */
    override fun run() {
        v.requestFocus()
    }
}
