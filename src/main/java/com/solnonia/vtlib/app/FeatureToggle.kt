package com.solnonia.vtlib.app

/**
 * Build-time switch for running inside a host app: when on, the app relaunches its launcher
 * instead of exiting and hides the change-password buttons. Off in this standalone build.
 */
object FeatureToggle {
    @JvmStatic
    val isEnabled: Boolean = false
}
