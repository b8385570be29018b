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
    val back: () -> Unit = { navController.popBackStack() }
    NavHost(navController, startDestination = OhdRoute.Home.route, modifier = modifier) {
        composable(OhdRoute.Home.route) { OhdNavHostComposable1(contentPadding = contentPadding, navController = navController)(this, it) }
        composable(
            OhdRoute.LogMeasurement.route + "?preselect={preselect}",
            arguments = listOf(navArgument("preselect") { type = NavType.StringType; nullable = true; defaultValue = null }),
        ) { entry ->
            MeasurementScreen(
                onBack = back,
                onLog = back,
                onOpenUrineStrip = {},
                onOpenPainScore = {},
                onToast = toast,
                contentPadding = contentPadding,
                preselectKind = entry.arguments?.getString("preselect")?.let { parsePreselect(it) },
            )
        }
        composable(OhdRoute.LogSymptom.route) {
            SymptomLogScreen(onBack = back, onLog = { name, _ -> toast("Logged $name") }, contentPadding = contentPadding)
        }
        composable(OhdRoute.History.route) { StubScreen(contentPadding = contentPadding) }
        composable(OhdRoute.OperatorPending.route) { PendingApprovalsDestination(navController = navController, contentPadding = contentPadding)(this, it) }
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
