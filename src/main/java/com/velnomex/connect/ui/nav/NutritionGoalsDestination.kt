/*
 * Hosts the nutrition goals screen in navigation, with back popping the controller's back stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.NutritionGoalsScreen

@Composable
fun AnimatedContentScope.NutritionGoalsDestination(
    backStackEntry: NavBackStackEntry,
    contentPadding: PaddingValues,
    navController: NavHostController,
    toast: (String) -> Unit,
) {
    // The screen's snackbar callback feeds the caller's toast function, so its messages appear
    // however that function shows them, which need not be a snackbar.
    NutritionGoalsScreen(
        contentPadding = contentPadding,
        onBack = { navController.popBackStack() },
        snackbar = { msg -> toast(msg) },
    )
}
