/*
 * Renders the master switch for emergency access: the row shows cfg.featureEnabled, and on change
 * it passes update a function that copies the config with the new flag.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velnomex.connect.data.EmergencyConfig

// ---------------------------------------------------------------------------
// Toggles
// ---------------------------------------------------------------------------

@Composable
internal fun EmergencyFeatureToggle(
    cfg: EmergencyConfig,
    update: ((EmergencyConfig) -> EmergencyConfig) -> Unit,
) {
    // No disabled flag is given here, so ToggleRow's own default applies; the onChange lambda is
    // remembered keyed on update.
    ToggleRow(
        title = "Enable emergency access",
        sub = "When enabled, your phone broadcasts a low-power Bluetooth " +
            "signal so nearby emergency responders can find your OHD record. " +
            "They cannot see anything until you (or a timeout) approves.",
        checked = cfg.featureEnabled,
        onChange = remember(update) { { v: Boolean -> update { it.copy(featureEnabled = v) } } },
    )
}
