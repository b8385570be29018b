/*
 * Renders the export route: each composition wraps a placeholder screen in the operator scaffold
 * titled "Export", with back popping the stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Export destination, hosted in the operator scaffold.
 */
internal class ExportDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The outer padding is passed to the scaffold; the placeholder takes no padding of its
        // own.
        OperatorScaffold(
            title = "Export",
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        ) {
            com.velnomex.connect.ui.screens.export.ExportPlaceholderScreen()
        }
    }
}
