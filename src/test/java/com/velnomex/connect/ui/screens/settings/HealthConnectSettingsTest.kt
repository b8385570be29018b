/*
 * Checks the Health Connect import from the Devices settings end to end on Robolectric. Before
 * each test the app's healthConnectClient hook is swapped for an in-memory provider. Records go
 * into that provider, then the UI's Import now button is clicked. Results are checked by the
 * status text and by counting stored events of each type through StorageRepository. A second
 * import, after one insert and one delete, must bring in only the new record. The counts show that
 * the event already stored for the deleted record is kept.
 */
package com.velnomex.connect.ui.screens.settings

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.healthConnectClient
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.healthconnect.HealthConnectStandIn

/** Sources → Health Connect → Import: the provider's records become events; a second import takes only the changes. */
@RunWith(RobolectricTestRunner::class)
class HealthConnectSettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh provider is built for each test instance, so records never carry over between tests.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val provider = HealthConnectStandIn()
    /**
     * Fixed when the instance is created, at two hours before now. Every record time is an offset
     * from this value.
     */
    private val hour = Instant.now().minusSeconds(7200)

    @Before fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Swapping the client factory in @Before means it is already in place when MainActivity
        // launches, so each Health Connect call the app makes reaches `provider`.
        healthConnectClient = { provider }
    }

    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Builds a weight record with manual-entry metadata that carries the given id; deleteRecords
     * later targets a record by this id.
     */
    private fun weight(id: String, at: Instant, kg: Double) = WeightRecord(at, ZoneOffset.UTC, Mass.kilograms(kg), Metadata.manualEntryWithId(id))

    /**
     * Counts the stored events of one type; the filter sets only the event type.
     */
    private fun count(type: String) = StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf(type))).getOrThrow().size

    @Test fun anImportStoresTheRecordsAndTheNextTakesOnlyTheChanges() {
        runBlocking {
            provider.insertRecords(listOf(
                HeartRateRecord(hour, ZoneOffset.UTC, hour.plusSeconds(60), ZoneOffset.UTC,
                    listOf(HeartRateRecord.Sample(hour, 58), HeartRateRecord.Sample(hour.plusSeconds(30), 62)), Metadata.manualEntryWithId("hr-1")),
                weight("w-1", hour, 71.5),
            ))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Devices").performScrollTo().performClick()
            compose.onNodeWithText("Health Connect").performClick()
            showing("Not synced yet")
            compose.onNodeWithText("Import now").performClick()
            // One heart-rate record with two samples (58 and 62) becomes two heart.rate events,
            // and the weight becomes one body.mass event, 3 in all.
            showing("Imported 3 events from Health Connect")
            assertEquals(2, count("heart.rate"))
            assertEquals(1, count("body.mass"))

            runBlocking {
                provider.insertRecords(listOf(weight("w-2", hour.plusSeconds(600), 71.2)))
                provider.deleteRecords(WeightRecord::class, listOf("w-1"), emptyList())
            }
            compose.onNodeWithText("Import now").performClick()
            // Only w-2 is new, so one event is imported and the deletion of w-1 is reported.
            // body.mass goes from 1 to 2 because the event from w-1 is not removed.
            showing("Imported 1 events from Health Connect")
            showing("Deleted in Health Connect")
            assertEquals(2, count("heart.rate"))
            assertEquals(2, count("body.mass"))
        }
    }
}
