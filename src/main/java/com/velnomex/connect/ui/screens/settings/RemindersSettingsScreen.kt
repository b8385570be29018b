/*
 * Shows the Reminders page as the shared SettingsPage frame, with a title and no content.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/** Settings ▸ Reminders. */
@Composable
fun RemindersSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    SettingsPage("Reminders", contentPadding, onBack)
}
