/*
 * Binds the About destination to AboutScreen. The stored padding is passed straight through, and
 * back pops the stack. Two further callbacks push the Licences and Widget showcase routes on top
 * of About, so back from either screen returns here.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.AboutScreen

/**
 * About screen. Links to the Licences screen and the Widget showcase.
 */
class AboutComposable(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    /**
     * Operator extension on AnimatedContentScope, so it is called as this(entry) within that
     * scope. The entry is never read.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AboutScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onOpenLicences = { navController.navigate(OhdRoute.SettingsLicences.route) },
            onOpenWidgetShowcase = { navController.navigate(OhdRoute.SettingsWidgetShowcase.route) },
        )
    }
}
