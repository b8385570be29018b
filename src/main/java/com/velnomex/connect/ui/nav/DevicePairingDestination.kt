/*
 * Builds the pairing screen's navigation callbacks and hands them to DevicePairingScreen with the
 * shared content padding. Each callback is remembered against the controller, and the pairing one
 * also against the toast sink, so recompositions pass the same instances unless those inputs
 * change. All navigation goes through the single NavHostController given at construction.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.DevicePairingScreen

/**
 * Device pairing destination. Back pops the stack; a successful pairing
 * shows a toast and pops as well. Opening a device replaces the pairing
 * entry with the device detail screen.
 */
internal class DevicePairingDestination(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onBack =
            remember(navController) {
                { navController.popBackStack(); Unit }
            }
        // Takes the paired device's label, so "Band" yields the message "Paired Band", then pops
        // back off the pairing screen.
        val onPaired =
            remember(toast, navController) {
                { label: String ->
                    toast("Paired $label")
                    navController.popBackStack()
                    Unit
                }
            }
        val onPlugins =
            remember(navController) {
                { navController.navigate(OhdRoute.Plugins.route) }
            }
        val onDeviceClick =
            remember(navController) {
                { pluginId: String, deviceId: String ->
                    navController.navigate(OhdRoute.DeviceDetail.forDevice(pluginId, deviceId)) {
                        // Inclusive removes the pairing entry itself, so Back from the detail
                        // screen skips pairing and returns to the entry below it.
                        popUpTo(OhdRoute.DevicePairing.route) { inclusive = true }
                    }
                    Unit
                }
            }
        DevicePairingScreen(
            onBack = onBack,
            onPaired = onPaired,
            onOpenPlugins = onPlugins,
            onPairedOpenDevice = onDeviceClick,
            contentPadding = contentPadding,
        )
    }
}
