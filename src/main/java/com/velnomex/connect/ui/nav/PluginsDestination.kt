/*
 * Shows PluginsScreen with the shared padding; its only navigation is Back, which pops this entry
 * and returns to the screen that opened it, such as pairing.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.PluginsScreen

/**
 * Plugins destination. Back pops the stack.
 */
internal class PluginsDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembered per controller so the screen gets a stable lambda; the Unit drops
        // popBackStack's Boolean result.
        val onBack =
            remember(navController) {
                { navController.popBackStack(); Unit }
            }
        PluginsScreen(
            onBack = onBack,
            contentPadding = contentPadding,
        )
    }
}
