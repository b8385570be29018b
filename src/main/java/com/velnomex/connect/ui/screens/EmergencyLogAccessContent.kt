/*
 * Lets the user choose how much of the general event log an emergency responder may read, shown as
 * three radio rows for LogAccessMode values. No row or slider changes the config itself; each
 * hands update a transform built with copy, so only the touched field changes. The window controls
 * appear only while TIME_LIMITED is selected, and one disabled flag applies to every control.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.EmergencyConfig

// ── General-history (log access) ─────────────────────────────────────────
// Beyond the facts above, how much of the general event log a responder may read.

@Composable
internal fun EmergencyLogAccessContent(
    config: EmergencyConfig,
    disabled: Boolean,
    update: ((EmergencyConfig) -> EmergencyConfig) -> Unit,
) {
    // Children are spaced 8 dp apart, and the Spacer in the time-limited branch is itself a child,
    // so that one gap becomes 8 + 4 + 8 = 20 dp.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = "Beyond the facts above, how much of your general log (everything " +
                "the app records — food, measurements, activity…) a responder may read.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each row's selected state tests equality against config.logAccess, so at most one row
        // shows as selected.
        RadioRow(
            selected = config.logAccess == EmergencyConfig.LogAccessMode.OFF,
            title = "Off (default)",
            sub = "Responders see only the facts you toggled above — none of your general log.",
            disabled = disabled,
            onSelect = { update { it.copy(logAccess = EmergencyConfig.LogAccessMode.OFF) } },
        )
        RadioRow(
            selected = config.logAccess == EmergencyConfig.LogAccessMode.ALL,
            title = "All history",
            sub = "The full event log, no time limit.",
            disabled = disabled,
            onSelect = { update { it.copy(logAccess = EmergencyConfig.LogAccessMode.ALL) } },
        )
        RadioRow(
            selected = config.logAccess == EmergencyConfig.LogAccessMode.TIME_LIMITED,
            title = "Time-limited",
            sub = "Only the log from the window below.",
            disabled = disabled,
            onSelect = { update { it.copy(logAccess = EmergencyConfig.LogAccessMode.TIME_LIMITED) } },
        )
        // Leaving TIME_LIMITED hides these controls but keeps logWindowMinutes in the config, so
        // selecting it again brings back the earlier window.
        if (config.logAccess == EmergencyConfig.LogAccessMode.TIME_LIMITED) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "History: ${logWindowLabel(config.logWindowMinutes)}",
                style = MaterialTheme.typography.titleSmall,
            )
            // The slider hands back a minute count, and its lambda copies only logWindowMinutes,
            // so logAccess stays TIME_LIMITED.
            LogWindowSlider(
                current = config.logWindowMinutes,
                disabled = disabled,
                onSelect = { m -> update { it.copy(logWindowMinutes = m) } },
            )
            Text(
                text = "Enforcement of the time window (without hiding the always-visible facts) " +
                    "ships with the two-grant split; for now Time-limited grants the full log like " +
                    "“All”.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
