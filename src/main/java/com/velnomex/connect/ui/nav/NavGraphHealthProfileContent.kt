/*
 * Shows the Health Profile screen, wiring its back action and contacts link to the shared
 * NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.HealthProfileScreen

/** Body content for the Settings-tab "Health Profile" destination. */
internal class NavGraphHealthProfileContent(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    /**
     * Invoked like a function through operator invoke, so it must be called from a composable
     * context.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // Back pops this entry; the contacts callback pushes the SettingsContacts route above it,
        // so back from Contacts lands here again.
        HealthProfileScreen(
            onBack = { navController.popBackStack() },
            // The passed value is ignored; the contacts screen is always opened.
            onNavigateToContacts = { _ -> navController.navigate(OhdRoute.SettingsContacts.route) },
            contentPadding = contentPadding,
        )
    }
}
