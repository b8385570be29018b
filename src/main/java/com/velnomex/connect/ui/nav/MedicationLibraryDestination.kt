/*
 * Shows the medication library screen and maps its callbacks onto the shared nav controller and
 * toast function, so adding an item confirms it and leaves the library.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.velnomex.connect.ui.screens.MedicationLibraryScreen

@Suppress("ktlint:standard:function-naming")
internal class MedicationLibraryDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        MedicationLibraryScreen(
            onBack = { navController.popBackStack() },
            onAdd = { entry ->
                toast("Added ${entry.name} to on-hand")
                navController.popBackStack()
            },
            contentPadding = contentPadding,
        )
    }
}
