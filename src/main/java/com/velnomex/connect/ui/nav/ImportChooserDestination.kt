/*
 * Maps each import source offered by ImportChooserScreen to a push of that importer's route, and
 * Back to a pop. The callbacks are remembered per controller, so the screen receives stable
 * lambdas across recompositions. Pushing rather than replacing keeps the chooser beneath each
 * importer, so popping from an importer lands back here.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.import_.ImportChooserScreen

/**
 * Chooser of import sources.
 */
internal class ImportChooserDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // popBackStack returns a Boolean; the trailing Unit makes this lambda a plain () -> Unit
        // instead.
        val onBack =
            remember(navController) {
                { navController.popBackStack(); Unit }
            }
        val onSamsungEcg =
            remember(navController) {
                { navController.navigate(OhdRoute.ImportSamsungEcg.route); Unit }
            }
        val onCsv =
            remember(navController) {
                { navController.navigate(OhdRoute.ImportCsv.route); Unit }
            }
        val onJsonl =
            remember(navController) {
                { navController.navigate(OhdRoute.ImportJsonl.route); Unit }
            }
        ImportChooserScreen(
            onBack = onBack,
            onSamsungEcg = onSamsungEcg,
            onCsv = onCsv,
            onJsonl = onJsonl,
            contentPadding = contentPadding,
        )
    }
}
