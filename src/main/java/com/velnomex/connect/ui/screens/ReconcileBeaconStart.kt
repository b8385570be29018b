package com.velnomex.connect.ui.screens

import android.content.Context

/**
 * UI-side helper that starts the [com.velnomex.connect.data.EmergencyBeaconController]
 * for the given context.
 */
fun reconcileBeaconStart(ctx: Context) {
    // Delegates straight to the controller; this helper adds no checks or state.
    com.velnomex.connect.data.EmergencyBeaconController.start(ctx)
}
