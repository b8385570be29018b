/*
 * Checks the Settings hub and its leaf screens in the launched app. Every SettingsDestination is
 * opened from the hub and left with a back press. Access ▸ Export must write a JSONL file to the
 * target of a captured create-document request. An appended notification must show as unread and
 * then be marked read. showing matches by substring and gone by exact text, and both poll for up
 * to 10 s.
 */
package com.velnomex.connect.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.NotificationCenter
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.screens.settings.SettingsDestination
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Settings tab's hub and the settings screens that hold no data of their own. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Exact match, unlike showing, so the hub counts as gone only when no node reads just
     * "Settings".
     */
    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun theHubOpensEachSettingsDestination() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("SETTINGS").performClick()
            SettingsDestination.entries.forEach { d ->
                val label = d.name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
                compose.onNodeWithText(label).performScrollTo().performClick()
                // The hub title must vanish before the back press and reappear after it, so each
                // destination is opened and closed before the next one is tried.
                gone("Settings")
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                showing("Settings")
            }
            compose.onNodeWithText("About").performScrollTo().performClick()
            showing("0.1.0-beta131-alpha")
        }
    }

    @Test fun theExportScreenWritesTheStoredEventsAsJsonl() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val event = EventInput(timestampMs = 1_700_000_000_000, eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(61.0))))
            // The cast fails the test unless the put committed. The ulid is kept to match against
            // the exported line.
            val ulid = StorageRepository.putEvent(event).getOrThrow().let { (it as com.velnomex.connect.data.PutEventOutcome.Committed).ulid }
            compose.onNodeWithText("SETTINGS").performClick()
            compose.onNodeWithText("Access").performClick()
            compose.onNodeWithText("Export").performScrollTo().performClick()
            compose.onNodeWithText("Export events as JSONL").performClick()
            val out = File.createTempFile("export", ".jsonl")
            scenario.onActivity { a ->
                val started = shadowOf(a).nextStartedActivityForResult
                // The export must request a new document, and answering with a file URI makes the
                // app write into that file.
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
                shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            showing("Wrote 1 events as JSONL.")
            // Each line is a JSON object with the event nested under "event". With one stored
            // event, the first line must be that event.
            val first = JSONObject(out.readLines().first()).getJSONObject("event")
            assertEquals(ulid to "heart.rate", first.getString("ulid") to first.getString("event_type"))
        }
    }

    @Test fun anAppendedNotificationShowsAndIsMarkedRead() {
        // Appended before launch, so the notifications button's content description already counts
        // one unread entry.
        NotificationCenter.append(ctx, NotificationCenter.NotificationEntry("n1", System.currentTimeMillis(), "Rule fired", "Heart rate above 120", "automation"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Notifications (1 unread)").performClick()
            showing("Heart rate above 120")
            compose.onNodeWithText("New").assertExists()
            // Opening the list must mark the entry read, and the count is polled until it reaches
            // zero.
            compose.waitUntil(10_000) { NotificationCenter.unreadCount(ctx) == 0 }
        }
    }
}
