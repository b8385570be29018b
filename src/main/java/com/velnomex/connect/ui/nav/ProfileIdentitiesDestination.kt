/*
 * Renders the profile and identities screen directly, without the operator scaffold around it.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.ProfileIdentitiesScreen

/** Profile + identity list; back pops the current entry. */
class ProfileIdentitiesDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // The outer padding reaches the screen unchanged since no scaffold sits in between, and
        // back pops only the top entry.
        ProfileIdentitiesScreen(contentPadding = contentPadding, onBack = { navController.popBackStack() })
    }
}
