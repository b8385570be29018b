package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.EmergencyBeaconController

/** Start the emergency beacon when the card reconciles its state. */
internal suspend fun reconcileEmergencyBeacon(ctx: Context) {
    // This is the same call as startEmergencyBeacon. Reconciling only ever starts the beacon.
    EmergencyBeaconController.start(ctx)
}
