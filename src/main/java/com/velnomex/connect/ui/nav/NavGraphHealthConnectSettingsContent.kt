/*
 * Shows the Health Connect settings screen with the given content padding and sends its back
 * action to the shared NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.HealthConnectSettingsScreen

/** Body content for the "Health Connect" sub-screen. */
internal class NavGraphHealthConnectSettingsContent(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Back pops the top entry; when opened from the Activities screen, the pop returns there,
        // since that screen pushed this route.
        HealthConnectSettingsScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
        )
    }
}
