/*
 * Renders the visit setup screen and routes its callbacks: back pops, a started visit opens the
 * composer, a new contact opens contacts settings, and errors go to the toast. The navigation
 * lambdas are remembered and keyed on `navController`, and the error forwarder is keyed on
 * `toast`, so each is rebuilt only when the value it captures changes.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.EncounterSetupScreen

/**
 * `OhdNavHost` destination that renders [EncounterSetupScreen].
 * Opening the composer removes the record-visit entry from the back stack.
 */
internal class RecordVisitDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onOpenComposer: (String) -> Unit = remember(navController) {
            { caseId: String ->
                navController.navigate("encounter/composer/$caseId") {
                    // `inclusive` pops the record-visit entry itself along with anything above it
                    // before the composer is pushed. Example: with home, operator/cases and
                    // operator/record-visit on the stack, starting gives home, operator/cases and
                    // encounter/composer/<id>, so back from the composer returns to the cases
                    // list.
                    popUpTo(OhdRoute.RecordVisit.route) { inclusive = true }
                }
            }
        }
        val onOpenContacts: () -> Unit = remember(navController) {
            { navController.navigate(OhdRoute.SettingsContacts.route) }
        }
        // Keyed on `toast`, so a new toast function produces a new wrapper instead of a remembered
        // one calling the old function.
        val onToast: (String) -> Unit = remember(toast) {
            { msg: String -> toast(msg) }
        }
        EncounterSetupScreen(
            onBack = onBack,
            onStarted = onOpenComposer,
            onNewContact = onOpenContacts,
            onError = onToast,
            contentPadding = contentPadding,
        )
    }
}
