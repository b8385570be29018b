package com.velnomex.connect.ui.nav

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.screens._shared.QuickMeasureKind
import com.velnomex.connect.ui.theme.OhdColors

/** The "Log food" launcher shortcut opens this link (res/xml/shortcuts.xml). */
const val LOG_FOOD_LINK = "ohd://log/food"

/** The app's navigation graph: each route's destination gets the controller, padding and toast it takes. */
@Composable
fun OhdNavHost(
    navController: NavHostController,
    contentPadding: PaddingValues,
    toast: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    NavHost(navController, startDestination = OhdRoute.Home.route, modifier = modifier) {
        composable(OhdRoute.Home.route) { OhdNavHostComposable1(contentPadding = contentPadding, navController = navController)(this, it) }
        composable(OhdRoute.History.route) { StubScreen(contentPadding = contentPadding) }
        composable(OhdRoute.OperatorPending.route) { PendingApprovalsDestination(navController = navController, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.Plugins.route) { with(PluginsDestination(navController = navController, contentPadding = contentPadding)) { invoke(it) } }
        composable(OhdRoute.SettingsWidgetShowcase.route) {
            with(WidgetShowcaseComposable(contentPadding = contentPadding, navController = navController)) { invoke(it) }
        }
        composable(OhdRoute.SettingsForms.route) { FormsSettingsDestination(it, contentPadding, navController, toast) }
        composable(OhdRoute.SettingsStorage.route) { StorageSettingsRoute(contentPadding, navController, toast)(this, it) }

        // Destinations whose screens are not in the build yet show StubScreen until they are.
        composable(OhdRoute.LogFood.route, deepLinks = listOf(navDeepLink { uriPattern = LOG_FOOD_LINK })) { StubScreen(contentPadding) }
        listOf(
            OhdRoute.CordChat, OhdRoute.Notifications, OhdRoute.Shares, OhdRoute.ShareDetail, OhdRoute.LogSymptom,
            OhdRoute.LogMedication, OhdRoute.MedicationLibrary, OhdRoute.FoodDetail, OhdRoute.EditEvent, OhdRoute.Devices,
            OhdRoute.DevicePairing, OhdRoute.DeviceDetail, OhdRoute.ImportChooser, OhdRoute.ImportSamsungEcg,
            OhdRoute.ImportCsv, OhdRoute.ImportJsonl, OhdRoute.HealthProfile, OhdRoute.SettingsContacts, OhdRoute.OperatorCases,
            OhdRoute.RecordVisit, OhdRoute.OperatorAudit, OhdRoute.OperatorExport, OhdRoute.OperatorEmergency, OhdRoute.SettingsHub,
            OhdRoute.SettingsAccess, OhdRoute.SettingsFood, OhdRoute.NutritionGoals,
            OhdRoute.SettingsHealthConnect, OhdRoute.SettingsActivities, OhdRoute.SettingsReminders, OhdRoute.SettingsAutomations,
            OhdRoute.SettingsCord, OhdRoute.SettingsAbout, OhdRoute.SettingsLicences,
            OhdRoute.SettingsProfileRecovery, OhdRoute.SettingsProfilePlan, OhdRoute.SettingsProfileIdentities,
        ).forEach { composable(it.route) { StubScreen(contentPadding) } }
        listOf("medication/detail/{regimenId}", "encounter/composer/{caseId}").forEach { composable(it) { StubScreen(contentPadding) } }
        listOf(
            OhdRoute.LogMeasurement.route to "preselect", OhdRoute.LogFoodSearch.route to "prefill",
            OhdRoute.LogFoodCreate.route to "prefill", OhdRoute.FormBuilder.route to "editId",
        ).forEach { (route, arg) ->
            composable("$route?$arg={$arg}", listOf(navArgument(arg) { type = NavType.StringType; nullable = true })) {
                StubScreen(contentPadding)
            }
        }
    }
}

/** The measurement a `preselect` argument names, or null for an unknown one. */
fun parsePreselect(kind: String): QuickMeasureKind? = QuickMeasureKind.entries.firstOrNull { it.name == kind }

/** Top bar with a back arrow over an operator screen; [content] gets the padding below the bar. */
@Composable
fun OperatorScaffold(
    title: String,
    onBack: () -> Unit,
    contentPadding: PaddingValues,
    content: @Composable (PaddingValues) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        OhdTopBar(title = title, onBack = onBack)
        content(PaddingValues(0.dp))
    }
}

/** Placeholder for a destination that has no screen. */
@Composable
fun StubScreen(contentPadding: PaddingValues) {
    Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.Center) {
        Text("Not available yet", color = OhdColors.Muted)
    }
}
