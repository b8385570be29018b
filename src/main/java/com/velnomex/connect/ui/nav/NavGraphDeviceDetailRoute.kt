/*
 * Shows the device detail destination. invoke reads the pluginId and deviceId arguments from the
 * back-stack entry and decodes each one on its own, then passes both to DeviceDetailScreen. Going
 * back and unpairing both pop the navigation stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.DeviceDetailScreen

/**
 * Holds the controller, toast callback and padding, so every call draws the screen with the same
 * wiring.
 */
internal class NavGraphDeviceDetailRoute(
    private val navController: NavHostController,
    private val toast: (String) -> Unit,
    private val contentPadding: PaddingValues,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
                // Route arguments arrive URL-encoded; a value that fails to decode becomes empty.
                DeviceDetailScreen(
                    pluginId = runCatching {
                        // A missing pluginId turns into an empty string before decoding.
                        // URLDecoder also turns plus signs into spaces, so "a+b" and "a%20b" both
                        // give "a b".
                        java.net.URLDecoder.decode(
                            entry.arguments?.getString("pluginId") ?: "",
                            "UTF-8",
                        )
                    }.getOrDefault(""),
                    deviceId = runCatching {
                        // Decoded the same way as pluginId, so one bad value does not clear the
                        // other.
                        java.net.URLDecoder.decode(
                            entry.arguments?.getString("deviceId") ?: "",
                            "UTF-8",
                        )
                    }.getOrDefault(""),
                    onBack = { navController.popBackStack() },
                    onToast = toast,
                    onUnpaired = { navController.popBackStack() },
                    contentPadding = contentPadding,
                )
    }
}
