/*
 * Shows StorageSettingsScreen as a navigation destination with the shared content padding,
 * forwarding its messages to the injected toast. Both its back action and its continuous-metrics
 * action pop the back stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.StorageSettingsScreen

internal class StorageSettingsRoute(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        StorageSettingsScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onPickContinuousMetrics = { navController.popBackStack() },
            onToast = { msg -> toast(msg) },
        )
    }
}
