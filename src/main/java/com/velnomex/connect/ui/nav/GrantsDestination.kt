/*
 * Renders the Grants route as a titled operator scaffold around a stub body, with back popping the
 * nav back stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

/**
 * Grants — placeholder content inside the operator scaffold.
 */
class GrantsDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry,
    ) {
        // The outer contentPadding goes only to the scaffold; the body receives the inner padding
        // the scaffold computes.
        OperatorScaffold(
            title = "Grants",
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        ) { inner -> StubScreen(contentPadding = inner) }
    }
}
