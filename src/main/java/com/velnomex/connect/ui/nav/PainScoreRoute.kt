/*
 * Shows PainScoreScreen as a navigation destination. It wires the screen's done and back actions
 * to a back-stack pop and forwards its messages to the injected toast.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.PainScoreScreen

internal class PainScoreRoute(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Done and back behave the same: each just returns to the previous destination and passes
        // no result back.
        PainScoreScreen(
            onDone = { navController.popBackStack() },
            onBack = { navController.popBackStack() },
            onToast = { msg -> toast(msg) },
            contentPadding = contentPadding,
        )
    }
}
