/*
 * Shows FoodScreen and turns its callbacks into back-stack actions. Back pops the stack. Barcode
 * search pushes the food search route with the scanned code as prefill, while name search pushes
 * the same route without one. Edit pushes the edit route for an event id. Toast messages pass
 * straight to the constructor-supplied function.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.FoodScreen

/** Nav graph destination that shows [FoodScreen]. */
class LogFoodDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // popBackStack returns a Boolean, so the trailing Unit makes this lambda a () -> Unit.
        val back = remember(navController) { { navController.popBackStack(); Unit } }
        val onCode = remember(navController) { { code: String ->
            navController.navigate(OhdRoute.LogFoodSearch.withPrefill(code))
        } }
        val logFoodSearch = remember(navController) { { navController.navigate(OhdRoute.LogFoodSearch.route); Unit } }
        val onEdit = remember(navController) { { ulid: String ->
            navController.navigate(OhdRoute.EditEvent.forUlid(ulid))
        } }
        // Keyed on toast, so the wrapper is rebuilt whenever a different toast function is
        // supplied.
        val showToast = remember(toast) { { msg: String -> toast(msg) } }
        FoodScreen(
            onBack = back,
            onSearchBarcode = onCode,
            onSearchName = logFoodSearch,
            onNavigateToEdit = onEdit,
            showToast = showToast,
            contentPadding = contentPadding,
        )
    }
}
