/*
 * Shows the medication destination and turns each MedicationScreen callback into a navigation call
 * or a toast. Going back pops the stack, the library opens its named route, and a chosen regimen
 * id opens the detail path.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.MedicationScreen

internal class NavGraphMedicationRoute(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Logging only shows a toast with the item name, so "Aspirin" gives "Logged
                // Aspirin". A regimen id goes into the path as it is, so 12 gives
                // medication/detail/12.
                MedicationScreen(
                    contentPadding = contentPadding,
                    onBack = { navController.popBackStack() },
                    onOpenLibrary = { navController.navigate(OhdRoute.MedicationLibrary.route) },
                    onLog = { name -> toast("Logged $name") },
                    onOpenRegimen = { id ->
                        navController.navigate("medication/detail/$id")
                    },
                    onToast = toast,
                )
    }
}
