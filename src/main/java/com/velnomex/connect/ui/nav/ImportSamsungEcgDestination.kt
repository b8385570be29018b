/*
 * Shows ImportSamsungEcgScreen with the shared padding and a Back callback that pops this entry,
 * so the user returns to whichever screen pushed the importer.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.import_.ImportSamsungEcgScreen

/** Samsung ECG import destination. */
internal class ImportSamsungEcgDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Kept across recompositions until the controller changes; the trailing Unit turns
        // popBackStack's Boolean into a plain Unit result.
        val onBack =
            remember(navController) {
                { navController.popBackStack(); Unit }
            }
        ImportSamsungEcgScreen(
            contentPadding = contentPadding,
            onBack = onBack,
        )
    }
}
