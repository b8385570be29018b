package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/** Settings ▸ Access ▸ Back up now opens the plan screen. */
@Composable
fun ProfilePlanScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    SettingsPage("Plan", contentPadding, onBack)
}
