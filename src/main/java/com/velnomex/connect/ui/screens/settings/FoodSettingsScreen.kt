/*
 * Shows a Settings page titled Food with only a back action; SettingsPage is called with no
 * content block.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/** Settings ▸ Food. */
@Composable
fun FoodSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
) {
    SettingsPage("Food", contentPadding, onBack)
}
