/*
 * Wires the access settings screen into navigation. Each of its callbacks becomes a navigate call
 * on the shared controller, except back, which pops the back stack.
 */
package com.velnomex.connect.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.velnomex.connect.ui.screens.settings.AccessSettingsScreen

@Composable
fun AnimatedContentScope.AccessSettingsDestination(
    backStackEntry: NavBackStackEntry,
    contentPadding: PaddingValues,
    navController: NavHostController,
) {
    // Each navigate pushes a new entry, so pressing back on the opened screen returns here.
    // Emergency config has no route of its own: it reuses the share detail route with the fixed id
    // "emergency".
    AccessSettingsScreen(
        contentPadding = contentPadding,
        onBack = { navController.popBackStack() },
        onOpenSharesList = { navController.navigate(OhdRoute.Shares.route) },
        onOpenPendingQueue = { navController.navigate(OhdRoute.OperatorPending.route) },
        onOpenCases = { navController.navigate(OhdRoute.OperatorCases.route) },
        onOpenAuditLog = { navController.navigate(OhdRoute.OperatorAudit.route) },
        onOpenEmergencyConfig = { navController.navigate(OhdRoute.ShareDetail.forId("emergency")) },
        onOpenExport = { navController.navigate(OhdRoute.OperatorExport.route) },
        onManageSocialRecovery = { navController.navigate(OhdRoute.SettingsProfileRecovery.route) },
        onSetBackupNow = { navController.navigate(OhdRoute.SettingsProfilePlan.route) },
        onOpenLinkedIdentities = { navController.navigate(OhdRoute.SettingsProfileIdentities.route) },
    )
}
