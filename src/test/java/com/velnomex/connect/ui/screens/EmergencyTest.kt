/*
 * Tests emergency access through the app's navigation host: @Before launches MainActivity, and
 * openRoute swaps its content for an OhdNavHost opened at one route. The tests cover turning the
 * feature on, which must create an emergency_authority grant and a BLE advertisement. They also
 * check that an approval policy survives a reload and that a RelayStandIn request is decided
 * through EmergencyApprovalActivity. @After stops the beacon before closing the activity.
 */
package com.velnomex.connect.ui.screens

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.ParcelUuid
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EmergencyApprovalPolicy
import com.velnomex.connect.data.EmergencyBeaconController
import com.velnomex.connect.data.EmergencyBreakGlass
import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.syncEmergencyGrant
import com.velnomex.connect.ui.EmergencyApprovalActivity
import com.velnomex.connect.ui.nav.OhdNavHost
import com.velnomex.connect.ui.nav.OhdRoute
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.relay.RelayStandIn

/** Emergency access: the settings screen as the app's route shows it, the beacon, and relay approvals. */
@RunWith(RobolectricTestRunner::class)
class EmergencyTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the context from ApplicationProvider again instead of keeping
     * one from construction.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var app: ActivityScenario<MainActivity>

    @Before fun launch() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        // Kept in a field so openRoute can reach the activity and @After can close it.
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun close() {
        EmergencyBeaconController.stop()
        app.close()
    }

    private fun openRoute(route: String = OhdRoute.OperatorEmergency.route) = app.onActivity {
        // Setting the content again creates a fresh NavController, so a second openRoute rebuilds
        // the screen from stored state.
        it.setContent {
            val nav = rememberNavController()
            OhdNavHost(nav, PaddingValues(), toast = {})
            // LaunchedEffect(Unit) runs once when this content enters composition, so it navigates
            // a single time.
            LaunchedEffect(Unit) { nav.navigate(route) }
        }
    }

    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun emergencyGrants() =
        StorageRepository.listGrants(false).getOrThrow().filter { it.granteeKind == "emergency_authority" }

    @Test fun turningTheFeatureOnCreatesTheEmergencyGrantAndAdvertises() {
        // The advertise permission and an enabled adapter are set before the screen opens, because
        // the test waits for advertising data below.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        openRoute()
        showing("Emergency feature enabled")
        // The switch is taken as the toggleable node that shares a parent with its label.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Emergency feature enabled"))).performClick()
        compose.waitUntil(10_000) { emergencyGrants().isNotEmpty() }
        val grant = emergencyGrants().single()
        assertTrue("measurement.glucose" in grant.readEventTypes)
        assertEquals(setOf("mental_health", "substance_use", "sexual_health", "reproductive"), grant.deniedSensitivityClasses.toSet())
        compose.waitUntil(10_000) { shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData != null }
        val uuid = ParcelUuid(EmergencyBeaconController.OHD_EMERGENCY_SERVICE_UUID)
        // The advertisement must carry exactly one service UUID, the emergency one.
        assertEquals(listOf(uuid), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)
    }

    // The six radio buttons of "Grant enforcement" share their parent with its texts; the second is "Wait for explicit approval",
    // the fourth "Disabled — never auto-grant on unresponsive timeout".
    private fun radio(i: Int) = compose.onAllNodes(isSelectable() and hasAnySibling(hasText("Wait for explicit approval")))[i]
    private fun explicitApproval() = radio(1)

    @Test fun aPolicyChangeIsSavedAndReloaded() {
        // The feature is on and the beacon off, so this test needs no Bluetooth setup.
        StorageRepository.setEmergencyConfig(EmergencyConfig(featureEnabled = true, bleBeacon = false)).getOrThrow()
        openRoute()
        showing("Wait for explicit approval")
        explicitApproval().performScrollTo().performClick()
        // Never auto-granting is the break-glass choice that goes with explicit approval.
        radio(3).performScrollTo().performClick()
        explicitApproval().assertIsSelected()
        // The grant is synced after the config is saved.
        compose.waitUntil(10_000) { emergencyGrants().isNotEmpty() }
        // Read from storage, not from the screen, so the pair checks what was actually saved.
        val saved = StorageRepository.getEmergencyConfig().getOrThrow()
        assertEquals(EmergencyApprovalPolicy.ExplicitApproval to EmergencyBreakGlass.DisabledAll, saved.approvalPolicy to saved.breakGlass)
        // A second openRoute rebuilds the screen, so this selection must come from the reloaded
        // config.
        openRoute()
        showing("Wait for explicit approval")
        explicitApproval().assertIsSelected()
    }

    @Test fun aRequestAtTheRelayOpensTheApprovalScreenAndTheDecisionReachesTheRelay() {
        val relay = RelayStandIn().start()
        try {
            // Creates the emergency grant first, so the relay registration below has a grant to
            // share.
            runBlocking { syncEmergencyGrant(ctx, EmergencyConfig(featureEnabled = true)) }
            // Shares ▸ Emergency profile: remote access registers the emergency grant at the relay.
            openRoute(OhdRoute.Shares.route)
            showing("Emergency profile")
            compose.onNodeWithText("Emergency profile").performClick()
            showing("Remote access")
            // The relay address field and the remote-access switch must each be the only node of
            // their kind on this screen.
            compose.onNode(hasSetTextAction()).performTextReplacement(relay.origin)
            compose.onNode(isToggleable()).performClick()
            showing("Through ${relay.origin}")
            val share = relay.shares.values.single()
            assertEquals(emergencyGrants().single().ulid, share.grantUlid)
            // Runs twice with a fresh request each time: Approve must end in "approved" and Reject
            // in "rejected".
            for ((label, approve) in listOf("Approve" to true, "Reject" to false)) {
                val request = relay.openEmergencyRequest(share.credential, "Dr Ada Lind", "City Hospital")
                var opened = false
                // open runs on a separate thread, and join waits for it, so opened is written
                // before the assertion reads it.
                thread { opened = EmergencyApprovalActivity.open(ctx, request.requestId) }.join()
                assertTrue(opened)
                // The intent that open started, launched here as its own scenario.
                val intent = shadowOf(ctx as Application).nextStartedActivity
                ActivityScenario.launch<EmergencyApprovalActivity>(intent).use {
                    // The requester's name and organisation must appear on two lines.
                    showing("Dr Ada Lind\nCity Hospital")
                    compose.onNodeWithText(label).performClick()
                    // Polls until the relay records a decision for this request.
                    compose.waitUntil(10_000) { request.state != "waiting" }
                }
                assertEquals(if (approve) "approved" else "rejected", request.state)
            }
        } finally {
            relay.stop()
        }
    }

    @Test fun theDefaultTrustRootShowsWithItsFingerprint() {
        openRoute()
        showing("OHD project root")
        // The first 8 bytes of the SHA-256 of the bundled certificate (openssl x509 -fingerprint -sha256).
        showing("CE:6F:BD:44:8A:CC:90:6E…")
    }
}
