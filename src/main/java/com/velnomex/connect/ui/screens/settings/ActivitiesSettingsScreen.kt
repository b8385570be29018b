/*
 * Shows a single Health Connect row on a SettingsPage, which calls the given navigation callback
 * when tapped.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.velnomex.connect.ui.components.OhdListItem

/** Settings ▸ Activities: activities come in through Health Connect. */
@Composable
fun ActivitiesSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onNavigateToHealthConnectSettings: () -> Unit,
) {
    SettingsPage("Activities", contentPadding, onBack) {
        OhdListItem(primary = "Health Connect", onClick = onNavigateToHealthConnectSettings)
    }
}
