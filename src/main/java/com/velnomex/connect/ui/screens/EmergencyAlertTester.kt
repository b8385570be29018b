package com.velnomex.connect.ui.screens

import android.content.Context

import com.velnomex.connect.data.EmergencyConfig

/**
 * Forwards unchanged. The preview may be null, as loadEmergencyProfilePreview returns on any
 * error.
 */
internal suspend fun runTestEmergencyAlertFromUi(
    context: Context,
    config: EmergencyConfig,
    preview: EmergencyProfilePreview?,
    toast: (String) -> Unit,
) {
    runTestEmergencyAlert(context, config, preview, toast)
}
