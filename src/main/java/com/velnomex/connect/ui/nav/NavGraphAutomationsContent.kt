/*
 * Shows the Automations screen with the given content padding and sends its back action to the
 * shared NavHostController.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.AutomationsScreen

/** Body content for the Settings-tab "Automations" list. */
internal class NavGraphAutomationsContent(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    /**
     * Called like a function through operator invoke, so it must run inside a composition; only a
     * back callback is wired, popping the top entry off the stack.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        AutomationsScreen(
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        )
    }
}
