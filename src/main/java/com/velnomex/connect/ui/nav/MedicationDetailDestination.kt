/*
 * Shows the medication detail screen for a back-stack entry, passing its regimenId argument and
 * mapping the screen's callbacks onto the shared nav controller and toast function.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velnomex.connect.ui.screens.MedicationDetailScreen

@Suppress("ktlint:standard:function-naming")
internal class MedicationDetailDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or regimenId key gives an empty id instead of null; opening
        // encounter for case 42 pushes encounter/composer/42.
        MedicationDetailScreen(
            regimenId = entry.arguments?.getString("regimenId").orEmpty(),
            onBack = { navController.popBackStack() },
            onLogDose = { toast("Log a dose") },
            contentPadding = contentPadding,
            onOpenEncounter = { caseId -> navController.navigate("encounter/composer/$caseId") },
        )
    }
}
