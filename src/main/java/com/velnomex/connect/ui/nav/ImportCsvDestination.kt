/*
 * Shows ImportCsvScreen with the shared padding and a Back callback that pops the current entry,
 * so leaving the importer returns to whichever screen pushed it.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.import_.ImportCsvScreen

/** CSV import destination. */
internal class ImportCsvDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Remembered per controller, so recompositions pass the same lambda; the Unit drops
        // popBackStack's Boolean result.
        val onBack =
            remember(navController) {
                { navController.popBackStack(); Unit }
            }
        ImportCsvScreen(
            contentPadding = contentPadding,
            onBack = onBack,
        )
    }
}
