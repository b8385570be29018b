package com.velnomex.connect.ui.screens

import android.content.Context

import com.velnomex.connect.data.EmergencyConfig

/**
 * Forwards to runTestEmergencyAlert. The preview may be null, as loadEmergencyProfilePreview
 * returns null on any error; it then goes on as the empty preview.
 */
internal suspend fun runTestEmergencyAlertFromUi(
    context: Context,
    config: EmergencyConfig,
    preview: EmergencyProfilePreview?,
    toast: (String) -> Unit,
) {
    runTestEmergencyAlert(context, config, preview ?: EmergencyProfilePreview(), toast)
}
