/*
 * Renders one toggle bound to the config's locationShare flag; flipping it passes update a
 * transform that copies the config with only that flag changed.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.Composable
import com.velnomex.connect.data.EmergencyConfig

// ── Location share ───────────────────────────────────────────────────────

@Composable
internal fun EmergencyLocationShareContent(
    config: EmergencyConfig,
    disabled: Boolean,
    update: ((EmergencyConfig) -> EmergencyConfig) -> Unit,
) {
    // The checked state reads config.locationShare on each composition, so the toggle shows
    // whichever config the caller passes in.
    ToggleRow(
        title = "Share location",
        sub = "If enabled, your phone shares its current GPS coordinates with the " +
            "responding emergency authority when access is granted. Useful for ambulance " +
            "dispatch when you can't say where you are.",
        checked = config.locationShare, disabled = disabled,
        onChange = { v -> update { it.copy(locationShare = v) } },
    )
}
