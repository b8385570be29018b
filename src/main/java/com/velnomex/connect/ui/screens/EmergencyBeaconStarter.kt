/*
 * Suspending entry point that passes the context to EmergencyBeaconController.start unchanged.
 */
package com.velnomex.connect.ui.screens

import android.content.Context

import com.velnomex.connect.data.EmergencyBeaconController

internal suspend fun startEmergencyBeacon(context: Context) {
    EmergencyBeaconController.start(context)
}
