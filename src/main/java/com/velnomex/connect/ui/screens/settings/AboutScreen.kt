/*
 * Shows the application ID and version name from BuildConfig on a SettingsPage, then two rows that
 * call back to open the licences and the widget showcase.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.velnomex.connect.BuildConfig
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem

/** Settings ▸ About: the app's version, then links to the licences and the widget showcase. */
@Composable
fun AboutScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenLicences: () -> Unit,
    onOpenWidgetShowcase: () -> Unit,
) {
    SettingsPage("About", contentPadding, onBack) {
        // The application ID goes in the secondary text and the version name on the trailing side;
        // both are fixed at build time.
        OhdListItem(primary = "Version", secondary = BuildConfig.APPLICATION_ID, trailing = BuildConfig.VERSION_NAME)
        OhdDivider()
        OhdListItem(primary = "Open source licences", onClick = onOpenLicences)
        OhdDivider()
        OhdListItem(primary = "Widget showcase", onClick = onOpenWidgetShowcase)
    }
}
