/*
 * Renders the operator cases screen, turning each of its four callbacks into a back-stack action
 * on the shared controller. Every callback is remembered with `navController` as the key, so the
 * screen gets the same lambda instances until the controller changes.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.CasesScreen

/**
 * `OhdNavHost` destination that renders [CasesScreen].
 */
internal class OperatorCasesDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onRecordVisit: () -> Unit = remember(navController) {
            { navController.navigate(OhdRoute.RecordVisit.route) }
        }
        // An encounter opens the event editor with its ulid URL-encoded by `forUlid`.
        val onOpenEncounter: (String) -> Unit = remember(navController) {
            { ulid: String -> navController.navigate(OhdRoute.EditEvent.forUlid(ulid)) }
        }
        // The case id is inserted as is into the raw "encounter/composer/{caseId}" pattern that
        // `OhdNavHost` registers.
        val onOpenComposer: (String) -> Unit = remember(navController) {
            { caseId: String -> navController.navigate("encounter/composer/$caseId") }
        }
        CasesScreen(
            contentPadding = contentPadding,
            onBack = onBack,
            onRecordVisit = onRecordVisit,
            onOpenEncounter = onOpenEncounter,
            onOpenComposer = onOpenComposer,
        )
    }
}
