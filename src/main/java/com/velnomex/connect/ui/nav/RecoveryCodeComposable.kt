/*
 * Renders RecoveryCodeScreen with the stored padding and fixed header and button labels. Nothing
 * is returned to the caller, so leaving the screen either way just shows whichever destination
 * opened it.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.RecoveryCodeScreen

/**
 * "Save your recovery code" screen.
 *
 * Both back and "I saved it" pop the back stack.
 */
class RecoveryCodeComposable(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The title and button strings are hard-coded in this call, so changing them means editing
        // it here.
        RecoveryCodeScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            onContinue = { navController.popBackStack() },
            headerTitle = "Recovery code",
            bottomCtaLabel = "I saved it",
        )
    }
}
