/*
 * Renders the emergency settings route inside the operator scaffold; unlike the placeholder
 * routes, it hands the screen both a padding value and a toast callback.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.EmergencySettingsScreen

/** Emergency settings screen. */
internal class EmergencyDestination(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
    private val toast: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scaffold takes the outer padding, and the screen gets only the inner padding the
        // scaffold passes to its content; any toast text the screen raises goes to the callback
        // given at construction.
        OperatorScaffold(
            title = "Emergency",
            onBack = { navController.popBackStack() },
            contentPadding = contentPadding,
        ) { inner ->
            EmergencySettingsScreen(contentPadding = inner, onToast = { toast(it) })
        }
    }
}
