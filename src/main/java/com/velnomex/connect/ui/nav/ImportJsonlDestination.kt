/*
 * Shows ImportJsonlScreen with the shared padding and wires its Back action to pop this entry,
 * returning to whichever screen opened the importer.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.import_.ImportJsonlScreen

/** JSONL import destination. */
internal class ImportJsonlDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keyed on the controller so the lambda survives recomposition; ending with Unit discards
        // the Boolean from popBackStack.
        val onBack =
            remember(navController) {
                { navController.popBackStack(); Unit }
            }
        ImportJsonlScreen(
            contentPadding = contentPadding,
            onBack = onBack,
        )
    }
}
