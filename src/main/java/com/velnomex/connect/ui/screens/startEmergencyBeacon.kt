package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.EmergencyBeaconController

/** Start the emergency beacon. */
internal suspend fun startEmergencyBeacon(ctx: Context) {
    // This runs on the caller's dispatcher, with no withContext switch.
    EmergencyBeaconController.start(ctx)
}
