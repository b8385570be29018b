/*
 * Renders the onboarding storage picker without the operator scaffold; continuing pops the back
 * stack and does nothing else.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.OnboardingStorageScreen
import com.velnomex.connect.ui.screens._shared.StorageOption

/** Onboarding → storage picker. */
internal class OnboardingStorageDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The chosen StorageOption reaches this lambda but is never read, so this destination
        // neither stores the choice nor routes differently on it.
        OnboardingStorageScreen(
            onContinue = { _: StorageOption ->
                // Whichever option was picked, return to the previous screen.
                navController.popBackStack()
            },
            contentPadding = contentPadding,
        )
    }
}
