/*
 * Starts the app. onCreate opens the on-device store with the key Auth keeps, applies the saved
 * device-sync preference and registers the storage sign-in handler before it sets the Compose
 * content. OhdApp draws a Scaffold with one bottom-bar item per OhdTab and hosts OhdNavHost in its
 * body, passing a toast callback. A tab is selected when the current back-stack route, with any
 * query removed, equals the route its OhdTab.route maps to.
 */
package com.velnomex.connect

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.velnomex.connect.data.Auth
import com.velnomex.connect.data.OidcManager
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.devices.DeviceSyncScheduler
import com.velnomex.connect.ui.components.OhdTab
import com.velnomex.connect.ui.nav.OhdNavHost
import com.velnomex.connect.ui.nav.OhdRoute
import com.velnomex.connect.ui.screens._shared.StorageSignInResult
import com.velnomex.connect.ui.theme.OhdConnectTheme

/** Opens the on-device store (creating it, with a new key, on first start) and shows the app. */
class MainActivity : ComponentActivity() {
    /** Receives the storage sign-in redirect that StorageAuthLauncher starts. */
    lateinit var storageSignIn: ActivityResultLauncher<Intent>

    /** The outcome of the last storage sign-in, until the storage settings screen takes it. */
    val storageSignInResult = mutableStateOf<StorageSignInResult?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StorageRepository.init(this)
        // On first start storageKeyHex makes 32 random bytes and stores them as 64 hex characters,
        // so later starts get the same key.
        val key = Auth.storageKeyHex(this)
        val opened = if (StorageRepository.isInitialised()) StorageRepository.open(key) else StorageRepository.openOrCreate(key)
        // A failed open is only logged, and the content below is still shown.
        opened.onFailure { Log.e("OhdMain", "storage did not open", it) }
        DeviceSyncScheduler.applyPersistedPreference(this)
        // The launcher is registered in onCreate because activity-result launchers must be
        // registered before the activity starts. completeSignIn runs on a new thread, and its
        // result is posted to storageSignInResult on the UI thread.
        storageSignIn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            Thread { OidcManager.completeSignIn(this, r).let { runOnUiThread { storageSignInResult.value = it } } }.start()
        }
        setContent { OhdConnectTheme { OhdApp() } }
    }
}

/**
 * The when has no else branch, so a new OhdTab value must be mapped here before the code compiles.
 */
private val OhdTab.route: String
    get() = when (this) {
        OhdTab.Home -> OhdRoute.Home.route
        OhdTab.Log -> OhdRoute.LogMeasurement.route
        OhdTab.History -> OhdRoute.History.route
        OhdTab.Settings -> OhdRoute.SettingsHub.route
    }

@Composable
private fun OhdApp() {
    val navController = rememberNavController()
    val ctx = LocalContext.current
    val entry by navController.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Selection compares the route with its query stripped, so a route like "x?id=3"
                // still marks the tab whose route is "x".
                OhdTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = entry?.destination?.route?.substringBefore('?') == tab.route,
                        onClick = {
                            navController.navigate(tab.route) {
                                // Pops back to the start destination and saves the popped screens'
                                // state. Single-top stops a second copy being stacked when a tab
                                // is tapped again, and restoreState brings back that tab's saved
                                // screens.
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        OhdNavHost(navController, padding, toast = { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() })
    }
}
