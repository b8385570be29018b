/*
 * Renders HomeScreen inside a navigation host and gives it callbacks that each push one route onto
 * the back stack through the held NavHostController. Each callback is built with remember keyed on
 * the controller, so recompositions reuse the same lambda instances and only a new controller
 * produces new ones. Most callbacks navigate to a fixed route. The preselect callback instead
 * builds its route, adding a query parameter only when the given kind parses.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.HomeScreen

/**
 * Nav graph destination that shows [HomeScreen] and wires each of its
 * callbacks to a navigation to the matching route.
 */
class HomeDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keying on navController means a replaced controller yields fresh lambdas bound to it.
        // Stable lambda identities across recompositions keep HomeScreen's parameters unchanged
        // when nothing else changed.
        val cordChat = remember(navController) {
            { navController.navigate(OhdRoute.CordChat.route) }
        }
        val notifications = remember(navController) {
            { navController.navigate(OhdRoute.Notifications.route) }
        }
        val settingsHub = remember(navController) {
            { navController.navigate(OhdRoute.SettingsHub.route) }
        }
        val shares = remember(navController) {
            { navController.navigate(OhdRoute.Shares.route) }
        }
        val history = remember(navController) {
            { navController.navigate(OhdRoute.History.route) }
        }
        val logMedication = remember(navController) {
            { navController.navigate(OhdRoute.LogMedication.route) }
        }
        val logFood = remember(navController) {
            { navController.navigate(OhdRoute.LogFood.route) }
        }
        val logMeasurement = remember(navController) {
            { navController.navigate(OhdRoute.LogMeasurement.route) }
        }
        val logSymptom = remember(navController) {
            { navController.navigate(OhdRoute.LogSymptom.route) }
        }
        val devices = remember(navController) {
            { navController.navigate(OhdRoute.Devices.route) }
        }
        val healthProfile = remember(navController) {
            { navController.navigate(OhdRoute.HealthProfile.route) }
        }
        val operatorCases = remember(navController) {
            { navController.navigate(OhdRoute.OperatorCases.route) }
        }
        val recordVisit = remember(navController) {
            { navController.navigate(OhdRoute.RecordVisit.route) }
        }
        // The first string argument is ignored, so only kind decides the target. For example, a
        // kind that parsePreselect accepts gives the LogMeasurement route followed by
        // "?preselect=" and that kind, while a kind it rejects (returns null for) gives the plain
        // LogMeasurement route.
        val onPreselect = remember(navController) {
            { _: String, kind: String ->
                // Only pass the kind on when it names a known preselection.
                val target = if (parsePreselect(kind) != null) {
                    // The raw kind string, not the parsed result, goes into the query, so the
                    // receiving screen has to parse it again.
                    OhdRoute.LogMeasurement.route + "?preselect=" + kind
                } else {
                    OhdRoute.LogMeasurement.route
                }
                navController.navigate(target)
            }
        }
        // Names differ between the two sides: settingsHub is passed as onOpenSettings and shares
        // as onOpenGrants.
        HomeScreen(
            contentPadding = contentPadding,
            onOpenCordChat = cordChat,
            onOpenNotifications = notifications,
            onOpenSettings = settingsHub,
            onOpenGrants = shares,
            onOpenHistory = history,
            onLogMedication = logMedication,
            onLogFood = logFood,
            onLogMeasurement = logMeasurement,
            onLogSymptom = logSymptom,
            onOpenDevices = devices,
            onOpenHealthProfile = healthProfile,
            onOpenOperatorCases = operatorCases,
            onRecordVisit = recordVisit,
            onPreselect = onPreselect,
        )
    }
}
