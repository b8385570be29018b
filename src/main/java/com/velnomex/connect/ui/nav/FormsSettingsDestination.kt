/*
 * Hosts the forms settings screen in navigation and routes its back, builder and toast callbacks
 * to the controller and to the toast function the caller supplies.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.FormsSettingsScreen

@Composable
fun AnimatedContentScope.FormsSettingsDestination(
    backStackEntry: NavBackStackEntry,
    contentPadding: PaddingValues,
    navController: NavHostController,
    toast: (String) -> Unit,
) {
    FormsSettingsScreen(
        contentPadding = contentPadding,
        onBack = { navController.popBackStack() },
        onOpenBuilder = { id ->
            // null → create new form; non-null → edit existing form
            if (id == null) navController.navigate(OhdRoute.FormBuilder.route)
            else navController.navigate(OhdRoute.FormBuilder.edit(id))
        },
        onToast = { msg -> toast(msg) },
    )
}
