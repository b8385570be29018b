/*
 * Shows the notifications screen with the shared padding, where back pops the stack and any route
 * the screen asks for is pushed unchanged.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velnomex.connect.ui.screens.NotificationsScreen

/** NavHost destination content that shows the notifications screen. */
@Suppress("ktlint:standard:function-naming")
internal class NotificationsDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        NotificationsScreen(
            contentPadding = contentPadding,
            onBack = { navController.popBackStack() },
            navigateTo = { route -> navController.navigate(route) },
        )
    }
}
