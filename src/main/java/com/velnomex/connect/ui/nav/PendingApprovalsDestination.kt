/*
 * Renders the pending approvals route inside the operator scaffold with a stub body, and back pops
 * the top back-stack entry.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

class PendingApprovalsDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // The scaffold takes the outer padding, and the stub gets the scaffold's own inner
        // padding, so padding is applied once at each level.
        OperatorScaffold(
            title = "Pending approvals",
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        ) { inner -> StubScreen(contentPadding = inner) }
    }
}
