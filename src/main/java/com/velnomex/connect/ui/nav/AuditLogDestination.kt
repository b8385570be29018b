/*
 * Renders the audit log route: each composition wraps a placeholder screen in the operator
 * scaffold titled "Audit log", using the outer padding given at construction.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Audit log destination, hosted in the operator scaffold.
 */
internal class AuditLogDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top entry, returning to whichever route opened the audit log.
        OperatorScaffold(
            title = "Audit log",
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        ) {
            com.velnomex.connect.ui.screens.audit.AuditLogPlaceholderScreen()
        }
    }
}
