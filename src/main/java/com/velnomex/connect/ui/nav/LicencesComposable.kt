/*
 * Renders LicencesScreen for its navigation destination, passing the stored padding through and
 * popping the back stack when back is pressed.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.LicencesScreen

/**
 * Open Source Licences screen.
 * Linked from About.
 */
class LicencesComposable(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    /**
     * The back-stack entry is not read, so this destination takes no route arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        LicencesScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
        )
    }
}
