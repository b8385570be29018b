/*
 * Renders ProfilePlanScreen with the stored content padding. Its only navigation action is back,
 * which pops the current entry off the stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.ProfilePlanScreen

/**
 * Profile plan screen.
 */
class ProfilePlanComposable(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    /**
     * Invoked within AnimatedContentScope. The entry is ignored, so the screen takes no route
     * arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ProfilePlanScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
        )
    }
}
