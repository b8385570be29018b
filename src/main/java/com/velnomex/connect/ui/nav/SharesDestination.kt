/*
 * Renders the shares list inside the operator scaffold; choosing a share pushes the detail route
 * built by OhdRoute.ShareDetail.forId, which ShareDetailDestination later reads back.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.SharesScreen

/** Shares list inside the operator scaffold; opening a share pushes its detail route. */
class SharesDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // The list gets the scaffold's inner padding, while the outer contentPadding stays with
        // the scaffold.
        OperatorScaffold(
            title = "Shares",
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        ) { inner ->
            SharesScreen(
                contentPadding = inner,
                onOpenShare = { shareId ->
                    navController.navigate(OhdRoute.ShareDetail.forId(shareId))
                },
            )
        }
    }
}
