/*
 * Renders WidgetShowcaseScreen for its navigation destination. Back is the only action wired, and
 * it pops the stack, returning to About when the screen was opened from there.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.WidgetShowcaseScreen

/**
 * Widget Showcase screen. Reached from About.
 */
class WidgetShowcaseComposable(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    /**
     * The entry is not read, since the screen needs no route arguments.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        WidgetShowcaseScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
        )
    }
}
