/*
 * Renders the Bluetooth beacon switch: it shows cfg.bleBeacon, and on change it asks update for a
 * copy of the config with the new flag.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.velnomex.connect.data.EmergencyConfig

@Composable
internal fun EmergencyBleBeaconToggle(
    cfg: EmergencyConfig,
    disabled: Boolean,
    update: ((EmergencyConfig) -> EmergencyConfig) -> Unit,
) {
    // The change lambda is remembered keyed on update, so it is rebuilt only when update changes.
    ToggleRow(
        title = "Bluetooth beacon",
        sub = "Broadcasts an opaque ID. No health information leaves your " +
            "phone via Bluetooth — the beacon only signals 'OHD installed here.' " +
            "Battery cost is minimal.",
        checked = cfg.bleBeacon,
        disabled = disabled,
        onChange = remember(update) { { v: Boolean -> update { it.copy(bleBeacon = v) } } },
    )
}
