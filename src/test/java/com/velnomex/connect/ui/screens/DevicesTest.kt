/*
 * Tests pairing and syncing with StandInDriver installed into the Robolectric app and a
 * DirectoryStandIn serving plugin listings. setUp seeds the driver with two heart-rate readings
 * one minute apart, starting an hour ago. Pairing stores them and records the later timestamp as
 * the session cursor. Later syncs, from the Sync now button or from the periodic WorkManager job,
 * must add only readings past that cursor. Unpairing must drop the session and the driver's
 * pairing and cancel the unique sync work, while stored readings stay.
 */
package com.velnomex.connect.ui.screens

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.devices.Candidate
import com.velnomex.connect.data.devices.DeviceSessionStore
import com.velnomex.connect.data.devices.DeviceSyncScheduler
import com.velnomex.connect.data.devices.aidl.PluginDiscovery
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowToast
import stubs.directory.DirectoryStandIn
import stubs.driver.StandInDriver

/** Paired devices: pairing the stand-in driver's meter, sync now, the periodic worker, unpairing. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val driver = StandInDriver()
    private val directory = DirectoryStandIn()
    /**
     * One hour back, so the seeded readings and the later one at t0 + 120 s all lie in the past.
     */
    private val t0 = System.currentTimeMillis() - 3_600_000

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        driver.install(app)
        driver.measure(t0, 61.0)
        driver.measure(t0 + 60_000, 64.0)
        // Filled in during setUp so the pairing screen's directory section has an entry to show.
        // The plugins test adds its own listing under another key.
        directory.listings["driver-directory.example"] = listOf(
            DirectoryStandIn.Entry("standin.glucose", "Glucose sensor driver", "CGM readings", true, "https://drivers.example/glucose"),
        )
        directory.start()
    }

    @After fun tearDown() = directory.stop()

    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * (timestamp, value) pairs in time order. Each heart.rate event must have exactly one
     * real-valued channel, or the cast fails.
     */
    private fun pulses() = StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf("heart.rate"))).getOrThrow()
        .map { it.timestampMs to (it.channels.single().scalar as OhdScalar.Real).v }.sortedBy { it.first }

    /**
     * single() fails unless exactly one device session is stored.
     */
    private fun session() = DeviceSessionStore.all(app).single()

    /** Pairs through the pairing flow's own pair-and-first-sync, as the Pair button does (the store open). */
    private fun pairDirectly() = runBlocking {
        val plugin = PluginDiscovery.discover(app).single()
        // The PIN is passed as compose state keyed by "pin", the shape the pairing form holds.
        val pin = androidx.compose.runtime.mutableStateOf(mapOf("pin" to StandInDriver.PIN))
        // Pairs and runs the first sync in one call, and getOrThrow turns a failed pairing into a
        // test failure.
        pairAndSync(plugin, Candidate(StandInDriver.DEVICE, "Pulse meter"), app, pin).getOrThrow()
    }

    private fun openDevice() {
        compose.onNodeWithText("Devices").performScrollTo().performClick()
        showing("Pulse meter")
        compose.onNodeWithText("Pulse meter").performClick()
        showing("Sync now")
    }

    /**
     * The pairing screen on its own: under the compose test rule its effects resume on the IO thread after
     * `withContext(Dispatchers.IO)`, where the app's navigation would refuse the call that opens the device.
     */
    @Test fun pairingTheMeterAsksForItsPinThenStoresItsFirstReadings() {
        StorageRepository.init(app)
        StorageRepository.openOrCreate("0f".repeat(32)).getOrThrow()
        var opened: Pair<String, String>? = null
        var paired: String? = null
        // ActivityScenario can only launch an activity the shadow package manager resolves, so the
        // plain ComponentActivity that hosts the screen is registered first.
        Shadows.shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { DevicePairingScreen(onBack = {}, onPaired = { paired = it }, onOpenPlugins = {}, onPairedOpenDevice = { p, d -> opened = p to d }) } }
            showing("Stand-in pulse meter")
            showing("Glucose sensor driver  ✓")
            compose.onNodeWithText("Stand-in pulse meter").performClick()
            showing("Pulse meter PM-0042")
            compose.onNodeWithText("Pulse meter PM-0042").performClick()
            // The required PIN left empty: the form says what is missing and Pair stays off.
            showing("Enter the PIN to pair — it's printed on the sensor / box (scan the GS1 DataMatrix or type it).")
            compose.onNodeWithText("Pair").assertIsNotEnabled()
            // onNode demands a single match, so the PIN field must be the only text-input node at
            // this step.
            compose.onNode(hasSetTextAction()).performTextInput(StandInDriver.PIN)
            compose.onNodeWithText("Pair").performClick()
            compose.waitUntil(10_000) { opened != null }
            assertEquals(StandInDriver.ID to StandInDriver.DEVICE, opened)
            assertEquals("Pulse meter PM-0042", paired)
            // The first sync stores both seeded readings, and the cursor becomes the later
            // timestamp written as a decimal string.
            assertEquals(listOf(t0 to 61.0, t0 + 60_000 to 64.0), pulses())
            assertEquals((t0 + 60_000).toString(), session().cursor)
            // Pairing must also enqueue exactly one job under the sync scheduler's unique work
            // name.
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(DeviceSyncScheduler.WORK_NAME).get().size)
        }
    }

    @Test fun syncNowAddsOnlyTheNewReadings() {
        ActivityScenario.launch(MainActivity::class.java).use {
            pairDirectly()
            openDevice()
            // A third reading past the cursor: Sync now must fetch only this one, which gives
            // "Synced 1 readings" and moves the cursor to t0 + 120 s.
            driver.measure(t0 + 120_000, 70.0)
            compose.onNodeWithText("Sync now").performScrollTo().performClick()
            // The toast is posted to the main looper, which waitUntil alone does not run.
            compose.waitUntil(10_000) { Shadows.shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Synced 1 readings" }
            assertEquals(listOf(61.0, 64.0, 70.0), pulses().map { it.second })
            assertEquals((t0 + 120_000).toString(), session().cursor)
        }
    }

    @Test fun thePeriodicWorkerIngestsAndAdvancesTheCursor() {
        ActivityScenario.launch(MainActivity::class.java).use {
            pairDirectly()
            driver.measure(t0 + 120_000, 70.0)
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DeviceSyncScheduler.WORK_NAME).get().single()
            // The test driver runs work only on request. Marking the constraints and the period
            // delay as met lets the enqueued periodic job run now.
            val testDriver = WorkManagerTestInitHelper.getTestDriver(app)!!
            testDriver.setAllConstraintsMet(work.id)
            testDriver.setPeriodDelayMet(work.id)
            // Polls the stored session until the worker has moved the cursor to the third reading.
            compose.waitUntil(10_000) { session().cursor == (t0 + 120_000).toString() }
            assertEquals(listOf(61.0, 64.0, 70.0), pulses().map { it.second })
            // The worker stores the cursor before it returns; the periodic work is then enqueued for its next run.
            compose.waitUntil(10_000) { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state == WorkInfo.State.ENQUEUED }
        }
    }

    @Test fun unpairingRemovesTheDeviceAndStopsTheSync() {
        ActivityScenario.launch(MainActivity::class.java).use {
            pairDirectly()
            openDevice()
            compose.onNodeWithText("Unpair device").performScrollTo().performClick()
            // The first click only opens a confirmation, and this click confirms it.
            compose.onNodeWithText("Unpair").performClick()
            showing("No devices paired yet.")
            assertEquals("Unpaired", ShadowToast.getTextOfLatestToast())
            assertTrue(DeviceSessionStore.all(app).isEmpty())
            assertTrue(driver.paired.isEmpty())
            val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DeviceSyncScheduler.WORK_NAME).get()
            // Whatever entries remain under the unique work name must all be CANCELLED.
            assertTrue(works.all { it.state == WorkInfo.State.CANCELLED })
            // Unpairing keeps the two readings already stored.
            assertEquals(2, pulses().size)
        }
    }

    @Test fun thePluginDirectoryMarksInstalledDriversAndOpensAnInstallPage() {
        // A second listing, so the browser shows both drivers. The one matching the installed
        // driver's ID must read Installed, and the glucose one offers Install.
        directory.listings["plugins.example"] = listOf(
            DirectoryStandIn.Entry(StandInDriver.ID, "Pulse meter driver", "Heart rate", true, "https://drivers.example/pulse"),
            DirectoryStandIn.Entry("standin.glucose", "Glucose sensor driver", "CGM readings", false, "https://drivers.example/glucose"),
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Devices").performScrollTo().performClick()
            compose.onNodeWithText("Add a device").performClick()
            compose.onNodeWithText("Browse plugins").performScrollTo().performClick()
            showing("Installed")
            compose.onNodeWithText("Install").performClick()
            // Install must start a VIEW intent for that entry's page instead of installing
            // anything itself.
            val opened = Shadows.shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://drivers.example/glucose", opened.action to opened.dataString)
        }
    }
}
