/*
 * Maps the actions of the sources screen onto navigation. Going back pops the stack, and the
 * Health Connect, import and pairing entries each go to a fixed OhdRoute route.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.SourcesScreen

/** Sources screen route. */
internal class NavGraphSourcesRoute(
    private val navController: NavHostController,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Opening a device passes the plugin id and device id to OhdRoute.DeviceDetail.forDevice,
        // which builds the path to go to. The padding given at construction is passed on to the
        // screen unchanged.
        SourcesScreen(
            onBack = { navController.popBackStack() },
            onOpenHealthConnect = { navController.navigate(OhdRoute.SettingsHealthConnect.route) },
            onOpenImport = { navController.navigate(OhdRoute.ImportChooser.route) },
            onOpenPairing = { navController.navigate(OhdRoute.DevicePairing.route) },
            onOpenDevice = { pluginId, deviceId ->
                navController.navigate(OhdRoute.DeviceDetail.forDevice(pluginId, deviceId))
            },
            contentPadding = contentPadding,
        )
    }
}
