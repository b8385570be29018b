/*
 * Shows the Activities settings screen with the given padding and maps its back and Health Connect
 * actions onto the shared NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.ActivitiesSettingsScreen

/** Body content for the "Activities" hub. */
internal class NavGraphActivitiesSettingsContent(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Back pops this entry off the stack; the Health Connect action pushes the
        // SettingsHealthConnect route above it, so back from there returns here.
        ActivitiesSettingsScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onNavigateToHealthConnectSettings = {
                navController.navigate(OhdRoute.SettingsHealthConnect.route)
            },
        )
    }
}
