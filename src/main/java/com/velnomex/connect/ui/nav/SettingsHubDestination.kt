/*
 * Renders the settings hub and turns each `SettingsDestination` the hub emits into a navigation to
 * its `OhdRoute`. The mapping lambda is remembered and keyed on `navController`, so the hub
 * receives one stable callback until the controller changes. Every open pushes a new entry above
 * the hub, so back from a settings page returns to it.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.SettingsDestination
import com.velnomex.connect.ui.screens.settings.SettingsHubScreen

/**
 * `OhdNavHost` destination that renders [SettingsHubScreen] and maps each
 * [SettingsDestination] to its route.
 */
internal class SettingsHubDestination(
    private val contentPadding: PaddingValues,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // `when` is used as an expression with no `else`, so the compiler requires a branch for
        // every `SettingsDestination`. Adding an entry there will not compile until it is mapped
        // here.
        val onOpen: (SettingsDestination) -> Unit = remember(navController) {
            { dest: SettingsDestination ->
                val route = when (dest) {
                    SettingsDestination.Storage -> OhdRoute.SettingsStorage
                    SettingsDestination.Access -> OhdRoute.SettingsAccess
                    // Devices is the only hub entry that maps to a route outside the "settings/"
                    // prefix, the top-level "devices" route that Home also opens.
                    SettingsDestination.Devices -> OhdRoute.Devices
                    SettingsDestination.Contacts -> OhdRoute.SettingsContacts
                    SettingsDestination.Forms -> OhdRoute.SettingsForms
                    SettingsDestination.Food -> OhdRoute.SettingsFood
                    SettingsDestination.NutritionGoals -> OhdRoute.NutritionGoals
                    SettingsDestination.HealthProfile -> OhdRoute.HealthProfile
                    SettingsDestination.HealthConnect -> OhdRoute.SettingsHealthConnect
                    SettingsDestination.Activities -> OhdRoute.SettingsActivities
                    SettingsDestination.Reminders -> OhdRoute.SettingsReminders
                    SettingsDestination.Automations -> OhdRoute.SettingsAutomations
                    SettingsDestination.Cord -> OhdRoute.SettingsCord
                    SettingsDestination.About -> OhdRoute.SettingsAbout
                }
                // The chosen object's `route` string is navigated to as is; none of these routes
                // takes arguments.
                navController.navigate(route.route)
            }
        }
        SettingsHubScreen(
            contentPadding = contentPadding,
            onOpen = onOpen,
        )
    }
}
