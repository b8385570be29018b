/*
 * Adapts a navigation back-stack entry into the encounter composer screen's inputs, with both
 * callbacks remembered across recompositions.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.EncounterComposerScreen

/**
 * `OhdNavHost` destination that reads the `caseId` argument (empty when
 * absent) and renders [EncounterComposerScreen]. onBack pops; onToast
 * forwards notices to the shared toast callback.
 */
internal class EncounterComposerDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    /**
     * The nav host calls this like a function each time the destination composes.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A null argument bundle and a missing key both end up as an empty string.
        val caseId: String =
            entry.arguments
                ?.getString("caseId")
                .orEmpty()
        // Keyed on the controller, so the screen gets the same lambda until the controller
        // changes; popBackStack's Boolean result is dropped.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // Rebuilt only when a different toast function is supplied.
        val onToast: (String) -> Unit = remember(toast) {
            { msg: String -> toast(msg) }
        }
        EncounterComposerScreen(
            caseId = caseId,
            onBack = onBack,
            onToast = onToast,
            contentPadding = contentPadding,
        )
    }
}
