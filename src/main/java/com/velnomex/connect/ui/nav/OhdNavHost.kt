/*
 * Builds the app's navigation graph, mapping each `OhdRoute` pattern, plus two raw string
 * patterns, to the content shown for it. Most routes construct a destination object inside their
 * `composable` block and invoke it with the back stack entry. The same `NavHostController`,
 * content padding and toast function are threaded into every destination. Routes that take
 * optional query arguments are registered as "route?name={name}" with a nullable string argument,
 * so both the bare route and the `OhdRoute` builder output match one entry. `parsePreselect`
 * converts the measurement argument to a `QuickMeasureKind`, and `OperatorScaffold` and
 * `StubScreen` are layout helpers for destinations.
 */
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
import com.velnomex.connect.ui.screens.MeasurementScreen
import com.velnomex.connect.ui.screens.SymptomLogScreen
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
    // Home is the start destination, so it is the bottom entry of the back stack until something
    // pops it. Each destination object below is constructed without `remember`, so it is rebuilt
    // whenever its block recomposes; `HomeDestination`, for one, still hands its screen stable
    // lambdas because its callbacks are remembered and keyed on the controller.
    NavHost(navController, startDestination = OhdRoute.Home.route, modifier = modifier) {
        composable(OhdRoute.Home.route) { HomeDestination(contentPadding = contentPadding, navController = navController)(this, it) }
        // History has a Home callback that navigates to it, but here it only shows the
        // placeholder.
        composable(OhdRoute.History.route) { StubScreen(contentPadding = contentPadding) }
        composable(OhdRoute.OperatorPending.route) { PendingApprovalsDestination(navController = navController, contentPadding = contentPadding)(this, it) }
        // These destinations are called through `with(...) { invoke(it) }` and receive only the
        // entry, unlike the `(this, it)` form that also passes the `AnimatedContentScope`.
        composable(OhdRoute.Plugins.route) { with(PluginsDestination(navController = navController, contentPadding = contentPadding)) { invoke(it) } }
        composable(OhdRoute.SettingsWidgetShowcase.route) {
            with(WidgetShowcaseComposable(contentPadding = contentPadding, navController = navController)) { invoke(it) }
        }
        composable(OhdRoute.SettingsForms.route) { FormsSettingsDestination(it, contentPadding, navController, toast) }
        // The `editId` argument is nullable, so the bare route opens the builder with no id, and
        // `FormBuilder.edit(id)` ("settings/forms/builder?editId=<encoded id>") opens it with one.
        composable("${OhdRoute.FormBuilder.route}?editId={editId}", listOf(navArgument("editId") { type = NavType.StringType; nullable = true })) {
            FormBuilderRoute(navController = navController, toast = toast, contentPadding = contentPadding)(this, it)
        }
        composable(OhdRoute.SettingsContacts.route) { NavGraphContactsContent(navController = navController, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.SettingsAutomations.route) { NavGraphAutomationsContent(navController = navController, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.HealthProfile.route) { NavGraphHealthProfileContent(navController = navController, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.SettingsHub.route) { SettingsHubDestination(contentPadding, navController)(this, it) }
        composable(OhdRoute.Notifications.route) { NotificationsDestination(contentPadding, navController)(this, it) }
        composable(OhdRoute.SettingsAccess.route) { AccessSettingsDestination(it, contentPadding, navController) }
        composable(OhdRoute.SettingsFood.route) { FoodSettingsDestination(it, contentPadding, navController) }
        composable(OhdRoute.SettingsActivities.route) { NavGraphActivitiesSettingsContent(contentPadding, navController)(this, it) }
        composable(OhdRoute.SettingsReminders.route) { NavGraphRemindersSettingsContent(contentPadding, navController)(this, it) }
        composable(OhdRoute.SettingsAbout.route) { with(AboutComposable(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.SettingsLicences.route) { with(LicencesComposable(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.SettingsProfileRecovery.route) { with(RecoveryCodeComposable(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.SettingsProfilePlan.route) { with(ProfilePlanComposable(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.SettingsProfileIdentities.route) { ProfileIdentitiesDestination(contentPadding, navController)(this, it) }
        composable(OhdRoute.OperatorAudit.route) { AuditLogDestination(navController, contentPadding)(this, it) }
        composable(OhdRoute.OperatorExport.route) { ExportDestination(navController, contentPadding)(this, it) }
        composable(OhdRoute.OperatorEmergency.route) { EmergencyDestination(navController, contentPadding, toast)(this, it) }

        composable(OhdRoute.CordChat.route) { CordChatDestination(navController, contentPadding)(this, it) }
        composable(OhdRoute.SettingsCord.route) { NavGraphCordSettingsContent(contentPadding, navController)(this, it) }

        // Besides normal navigation, the `LOG_FOOD_LINK` URI also resolves to this destination
        // through the deep link.
        composable(OhdRoute.LogFood.route, deepLinks = listOf(navDeepLink { uriPattern = LOG_FOOD_LINK })) {
            LogFoodDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it)
        }
        // `FoodDetail.route` still contains the "{name}" placeholder, which `FoodDetail.forName`
        // fills in.
        composable(OhdRoute.FoodDetail.route) { FoodDetailDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it) }
        // The `prefill` argument is nullable. `LogFoodDestination` reaches this route both bare
        // (name search, prefill null) and through `withPrefill(code)` for a barcode.
        composable("${OhdRoute.LogFoodSearch.route}?prefill={prefill}", listOf(navArgument("prefill") { type = NavType.StringType; nullable = true })) {
            FoodSearchDestination(navController = navController, contentPadding = contentPadding)(this, it)
        }
        composable("${OhdRoute.LogFoodCreate.route}?prefill={prefill}", listOf(navArgument("prefill") { type = NavType.StringType; nullable = true })) {
            FoodCreateDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it)
        }
        composable(OhdRoute.NutritionGoals.route) { NutritionGoalsDestination(it, contentPadding, navController, toast) }
        composable(OhdRoute.Shares.route) { SharesDestination(navController = navController, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.ShareDetail.route) { ShareDetailDestination(contentPadding = contentPadding, navController = navController, toast = toast)(this, it) }
        composable(OhdRoute.OperatorCases.route) { OperatorCasesDestination(contentPadding = contentPadding, navController = navController)(this, it) }
        composable(OhdRoute.RecordVisit.route) { RecordVisitDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it) }
        // This pattern is a raw string, not an `OhdRoute`. `MedicationDetailDestination`,
        // `OperatorCasesDestination` and `RecordVisitDestination` each build
        // "encounter/composer/$caseId" by hand, so those strings must keep this exact prefix.
        composable("encounter/composer/{caseId}") { EncounterComposerDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it) }

        composable(OhdRoute.ImportChooser.route) { with(ImportChooserDestination(navController, contentPadding)) { invoke(it) } }
        composable(OhdRoute.ImportJsonl.route) { with(ImportJsonlDestination(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.ImportCsv.route) { with(ImportCsvDestination(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.ImportSamsungEcg.route) { with(ImportSamsungEcgDestination(contentPadding, navController)) { invoke(it) } }
        composable(OhdRoute.LogMedication.route) { NavGraphMedicationRoute(contentPadding = contentPadding, navController = navController, toast = toast)(this, it) }
        composable(OhdRoute.MedicationLibrary.route) {
            MedicationLibraryDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it)
        }
        // Here `regimenId` is a non-nullable path argument; `MedicationDetailDestination` still
        // reads it with `orEmpty()`.
        composable("medication/detail/{regimenId}", listOf(navArgument("regimenId") { type = NavType.StringType })) {
            MedicationDetailDestination(navController = navController, toast = toast, contentPadding = contentPadding)(this, it)
        }
        composable(OhdRoute.Devices.route) { NavGraphSourcesRoute(navController = navController, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.DevicePairing.route) { with(DevicePairingDestination(navController = navController, toast = toast, contentPadding = contentPadding)) { invoke(it) } }
        composable(OhdRoute.DeviceDetail.route) { NavGraphDeviceDetailRoute(navController = navController, toast = toast, contentPadding = contentPadding)(this, it) }
        composable(OhdRoute.SettingsHealthConnect.route) { NavGraphHealthConnectSettingsContent(contentPadding = contentPadding, navController = navController)(this, it) }
        // `HomeDestination` appends "?preselect=kind" only when `parsePreselect` accepts the kind,
        // and the argument is parsed again here. A bare "log/measurement" leaves the argument
        // null, so `preselectKind` is null. A kind that matches no `QuickMeasureKind` name also
        // gives null.
        composable("${OhdRoute.LogMeasurement.route}?preselect={preselect}", listOf(navArgument("preselect") { type = NavType.StringType; nullable = true })) {
            MeasurementScreen(
                onBack = { navController.popBackStack() },
                onLog = {},
                onOpenUrineStrip = { navController.navigate(OhdRoute.UrineStrip.route) },
                onOpenPainScore = { navController.navigate(OhdRoute.PainScore.route) },
                onToast = toast,
                contentPadding = contentPadding,
                preselectKind = it.arguments?.getString("preselect")?.let(::parsePreselect),
            )
        }
        // Pain score is reached from the measurement screen's `onOpenPainScore` callback above.
        composable(OhdRoute.PainScore.route) { PainScoreRoute(navController, toast, contentPadding)(this, it) }
        composable(OhdRoute.LogSymptom.route) {
            // Logging a symptom only shows "Logged <name>", ignores the second value and stays on
            // the screen; back pops it.
            SymptomLogScreen(onBack = { navController.popBackStack() }, onLog = { name, _ -> toast("Logged $name") }, contentPadding = contentPadding)
        }
        composable(OhdRoute.SettingsStorage.route) { StorageSettingsRoute(contentPadding, navController, toast)(this, it) }
        composable(OhdRoute.EditEvent.route) { with(EditEventComposable(contentPadding, navController, toast)) { invoke(it) } }

        // The urine strip has no screen.
        composable(OhdRoute.UrineStrip.route) { StubScreen(contentPadding) }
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
    // The `contentPadding` is applied once on the outer column, so the top bar and content both
    // sit inside it.
    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        OhdTopBar(title = title, onBack = onBack)
        // The content receives zero padding because the column already applied `contentPadding`
        // and the top bar takes its own space above.
        content(PaddingValues(0.dp))
    }
}

/** Placeholder for a destination that has no screen. */
@Composable
fun StubScreen(contentPadding: PaddingValues) {
    // Centres a muted message in the padded area for routes such as History and the urine strip.
    Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.Center) {
        Text("Not available yet", color = OhdColors.Muted)
    }
}
