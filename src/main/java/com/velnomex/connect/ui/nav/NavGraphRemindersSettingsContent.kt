/*
 * Shows the Reminders settings screen with the given content padding and sends its back action to
 * the shared NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.RemindersSettingsScreen

/** Body content for the "Reminders" sub-screen. */
internal class NavGraphRemindersSettingsContent(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Only back is wired, so this destination leads nowhere deeper through the
        // NavHostController; the padding is passed through unchanged.
        RemindersSettingsScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
        )
    }
}
