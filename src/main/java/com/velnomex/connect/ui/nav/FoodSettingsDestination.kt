/*
 * Hosts the food settings screen in navigation and passes the content padding through. Back pops
 * the controller's back stack, and no other callback is wired, so that is the screen's only exit.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.FoodSettingsScreen

@Composable
fun AnimatedContentScope.FoodSettingsDestination(
    backStackEntry: NavBackStackEntry,
    contentPadding: PaddingValues,
    navController: NavHostController,
) {
    FoodSettingsScreen(
        contentPadding = contentPadding,
        onBack = { navController.popBackStack() },
    )
}
