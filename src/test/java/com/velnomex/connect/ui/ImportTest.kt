/*
 * Exercises the file-import screens by launching the app and walking Settings ▸ Devices ▸ Import a
 * file ▸ a format. Each test answers the document picker with a temporary file through
 * Robolectric's activity shadow. import waits for the screen's summary line, then stored reads
 * back what reached the store, filtered by event type when one is given. The cases are the app's
 * own JSONL export, a CSV with mixed time formats, an ECG export and a CSV with one unreadable
 * row.
 */
package com.velnomex.connect.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sources ▸ Import a file: each import screen reads a picked document into the store. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    /**
     * Matches by substring, so "Imported 3 events" is also found inside a longer summary such as
     * "Imported 3 events, skipped 1". Polls for up to 10 s.
     */
    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Opens Settings ▸ Devices ▸ Import a file ▸ [kind], picks [file] and waits for the summary line. */
    private fun import(kind: String, file: File, summary: String) {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("SETTINGS").performClick()
            compose.onNodeWithText("Devices").performScrollTo().performClick()
            compose.onNodeWithText("Import a file").performScrollTo().performClick()
            compose.onNodeWithText(kind).performClick()
            compose.onNodeWithText("Choose file").performClick()
            scenario.onActivity { a ->
                val started = shadowOf(a).nextStartedActivityForResult
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            }
            showing(summary)
        }
    }

    private fun stored(type: String? = null) =
        StorageRepository.queryEvents(EventFilter(eventTypesIn = listOfNotNull(type))).getOrThrow()

    /**
     * trimIndent removes the raw string's common indent and its first and last blank lines, so the
     * header row is the file's first line.
     */
    private fun csv(text: String) = File.createTempFile("import", ".csv").apply { writeText(text.trimIndent()) }

    @Test fun aJsonlExportOfTheAppImportsIntoAFreshStoreWithTheSameCount() {
        StorageRepository.init(ctx)
        StorageRepository.openOrCreate("0f".repeat(32)).getOrThrow()
        (1..3).forEach { i ->
            StorageRepository.putEvent(EventInput(timestampMs = 1_700_000_000_000 + i, eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(60.0 + i))))).getOrThrow()
        }
        val export = File.createTempFile("export", ".jsonl")
        export.outputStream().use { StorageRepository.exportAllEventsAsJsonl(it).getOrThrow() }
        // The store file is deleted after the export, so only the import can bring the three
        // events back.
        StorageRepository.storageFile().delete()
        import("JSONL", export, "Imported 3 events, skipped 1")
        // The list is expected newest first: offsets +3, +2 and +1 carry 63.0, 62.0 and 61.0.
        assertEquals(listOf(63.0, 62.0, 61.0), stored().map { (it.channels.single().scalar as OhdScalar.Real).v })
    }

    @Test fun aCsvOfThreeReadingsGivesThreeEvents() {
        import("CSV", csv("""
            type,time,value,note
            blood.glucose,2024-05-01T08:30:00Z,5.4,fasting
            blood.glucose,1714560000000,6.1,
            body.weight,2024-05-01 09:00,71.5,
        """), "Imported 3 events")
        assertEquals(listOf(5.4, 6.1), stored("blood.glucose").map { (it.channels.single().scalar as OhdScalar.Real).v }.sorted())
        // The ISO row must parse to 7,800,000 ms (130 minutes) before the epoch-milliseconds row,
        // which makes it the smaller of the two timestamps.
        assertEquals(1714552200000, stored("blood.glucose").minOf { it.timestampMs })
        assertEquals(1, stored("body.weight").size)
    }

    @Test fun anEcgExportGivesOneEcgEventWithItsSamples() {
        import("Samsung ECG", csv("""
            Name,Jo
            Recorded Date,2024-05-01 10:15:00
            Classification,Sinus Rhythm
            Lead,Lead I
            Unit,µV
            Sample Rate,500 Hz
            12.5
            -3.25
            40
        """), "Imported 1 events")
        val ecg = stored("heart.ecg").single()
        val channels = ecg.channels.associate { it.path to it.scalar }
        // The three value lines after the header block are joined with commas into one text
        // channel, while "500 Hz" becomes the real 500.0.
        assertEquals(OhdScalar.Text("12.5,-3.25,40"), channels["samples"])
        assertEquals(OhdScalar.Real(500.0), channels["sample_rate_hz"])
        assertEquals(OhdScalar.Text("Sinus Rhythm"), channels["classification"])
    }

    @Test fun aBadLineIsReportedWithItsNumberAndTheRestIsImported() {
        import("CSV", csv("""
            time,type,value
            1714560000000,heart.rate,61
            1714560060000,heart.rate,sixty
            1714560120000,heart.rate,63
        """), "Imported 2 events, failed 1 — first error: line 3: needs a time, a type and a number")
        assertEquals(2, stored("heart.rate").size)
    }
}
