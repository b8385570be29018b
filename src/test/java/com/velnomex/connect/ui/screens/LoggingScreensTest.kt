/*
 * Exercises the logging screens under Robolectric with the app's navigation host and the real
 * store: measurements and their watches, symptoms, pain scores and event corrections. launch()
 * puts the host into MainActivity once, so each test only calls show() to navigate. Data is
 * seeded, and changed behind a screen's back, through store tools or putEvent rather than the UI.
 * until() is the single waiting step: it polls a condition and idles the main looper between
 * tries, and the other waits build on it. Several tests delete the target event while its screen
 * is open, to check that edits and deletes report the missing id instead of acting.
 */
package com.velnomex.connect.ui.screens

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.nav.OhdNavHost
import com.velnomex.connect.ui.nav.OhdRoute
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Measurement, symptom, pain score and event editing, each driven from its route through to the store. */
@RunWith(RobolectricTestRunner::class)
class LoggingScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Filled by the toast callback handed to OhdNavHost; waitToast only checks membership, so
     * order and extra toasts don't matter here. Some error paths are read through ShadowToast
     * instead, which gives the latest Android toast.
     */
    private val toasts = mutableListOf<String>()
    private lateinit var nav: NavHostController
    private lateinit var app: ActivityScenario<MainActivity>

    /** MainActivity opens the store; the app's navigation host then shows here, its toasts kept in [toasts]. */
    @Before fun launch() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        app = ActivityScenario.launch(MainActivity::class.java).onActivity { a ->
            a.setContent {
                nav = rememberNavController()
                OhdNavHost(nav, PaddingValues(), { toasts += it })
            }
        }
        // Lets the first composition finish so that nav is assigned before any test calls show().
        compose.waitForIdle()
    }

    @After fun close() = app.close()

    /**
     * NavController must be driven on the main thread.
     */
    private fun show(route: String) = compose.runOnUiThread { nav.navigate(route) }

    /** Waits for [done], letting the main looper run what the screens' IO work posts back to it. */
    private fun until(done: () -> Boolean) {
        // A 60 s deadline; once it passes, check throws IllegalStateException with "timed out" and
        // fails the test.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // The sleep leaves time for background work; idling the looper then runs whatever that
            // work posted back, before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * With substring true, any node whose text contains this one counts.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        until { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun waitToast(text: String) = until { text in toasts }

    /** Scrolls the screen's list to [text], composing it. */
    private fun scrollTo(text: String) =
        until { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * Reads one event type straight from the store; getOrThrow fails the test if the query fails.
     */
    private fun events(type: String) =
        StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf(type), visibility = EventVisibility.All)).getOrThrow()

    /**
     * Calls a store tool by name with a JSON argument and parses its JSON reply; getOrThrow fails
     * the test if the tool reports an error.
     */
    private fun tool(name: String, input: JSONObject) = JSONObject(StorageRepository.executeToolJson(name, input.toString()).getOrThrow())

    /**
     * The watches the store currently lists, as a JSON array.
     */
    private fun watches() = tool("list_measurement_watches", JSONObject()).getJSONArray("watches")

    @Test fun aBloodPressureReadingIsLoggedAndStored() {
        tool("start_measurement_watch", JSONObject().put("metric", "blood_pressure").put("label", "BP check").put("schedule", "every:8h"))
        // The preselect query parameter opens the blood pressure form directly, so its fields are
        // shown without a pick from the list.
        show(OhdRoute.LogMeasurement.route + "?preselect=BloodPressure")
        waitFor("Systolic")
        compose.onNodeWithText("Systolic").performTextInput("121")
        compose.onNodeWithText("Diastolic").performTextInput("79")
        compose.onNodeWithText("Save").performClick()
        waitToast("Logged Blood pressure")
        // The reading is stored as one ohd.blood_pressure event, plus a blood.pressure_systolic
        // event holding 121 in its only channel.
        assertEquals(1, events("ohd.blood_pressure").size)
        assertEquals(OhdScalar.Real(121.0), events("blood.pressure_systolic").single().channels.single().scalar)
    }

    @Test fun aWatchIsListedAndItsScheduleEditStopsItForANewOne() {
        // The watch's id is kept to prove that the schedule edit replaced the watch rather than
        // changing it in place.
        val old = tool("start_measurement_watch", JSONObject().put("metric", "heart_rate").put("label", "Morning pulse")
            .put("quick", false).put("schedule", "every:8h")).getString("watch_id")
        show(OhdRoute.LogMeasurement.route)
        waitFor("Morning pulse")
        compose.onNodeWithContentDescription("Edit").performClick()
        // The schedule editor opens on the watch's current schedule, which Done saves unchanged.
        waitFor("every:8h")
        compose.onNodeWithText("Done").performClick()
        waitToast("Schedule saved · Morning pulse")
        // The store updates asynchronously, so this polls until exactly one watch remains and its
        // id differs from the old one: the old watch stopped and a new one started.
        until { watches().length() == 1 && watches().getJSONObject(0).getString("watch_id") != old }
        val w = watches().getJSONObject(0)
        // The new watch carries over the metric, label and schedule.
        assertEquals(listOf("heart_rate", "Morning pulse", "every:8h"), listOf(w.getString("metric"), w.getString("label"), w.getString("schedule")))
        waitFor("Morning pulse")
    }

    @Test fun aScheduleEditOfAWatchGoneMeanwhileSaysSoAndStartsNoOther() {
        val old = tool("start_measurement_watch", JSONObject().put("metric", "heart_rate").put("label", "Morning pulse")
            .put("schedule", "every:8h")).getString("watch_id")
        show(OhdRoute.LogMeasurement.route)
        waitFor("Morning pulse")
        // Deletes the watch's event after the screen has listed it, so the screen still holds the
        // old id when Done is pressed.
        tool("delete_event", JSONObject().put("ulid", old))
        compose.onNodeWithContentDescription("Edit").performClick()
        waitFor("every:8h")
        compose.onNodeWithText("Done").performClick()
        // The failure names the event that vanished.
        waitToast("Couldn't save the schedule: no ohd.measurement_watch $old")
        // No replacement watch was started.
        assertEquals(0, watches().length())
    }

    /** Logs a moderate nausea through the symptom screen's form. */
    private fun logModerateNausea() {
        show(OhdRoute.LogSymptom.route)
        waitFor("Nausea form")
        compose.onNodeWithText("Nausea form").performClick()
        // The form offers lowercase choices; the list row later shows the capitalised form.
        compose.onNodeWithText("moderate").performClick()
        compose.onNodeWithText("Save").performClick()
        waitToast("Logged Nausea")
    }

    @Test fun aSymptomGoneMeanwhileIsNeitherReplacedNorDeletedSilently() {
        logModerateNausea()
        scrollTo("Moderate")
        compose.onNodeWithText("Moderate").performClick()
        val logged = events("symptom.nausea").single().ulid
        // The logged event is deleted while its edit form is open, so the save below targets an id
        // that no longer exists.
        tool("delete_event", JSONObject().put("ulid", logged))
        compose.onNodeWithText("severe").performClick()
        compose.onNodeWithText("Save").performClick()
        // This error goes out as an Android toast, read through ShadowToast, and names the ulid
        // that vanished.
        until { ShadowToast.getTextOfLatestToast() == "Couldn't log: no event $logged" }
        scrollTo("Severe")
        compose.onNodeWithText("Severe").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor("Delete this symptom?")
        val edited = events("symptom.nausea").single().ulid
        // The nausea event the store now returns is deleted in turn while the confirm dialog is
        // open.
        tool("delete_event", JSONObject().put("ulid", edited))
        // This second Delete is the dialog's confirm button.
        compose.onNodeWithText("Delete").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Couldn't delete: no event $edited" }
    }

    @Test fun aSymptomIsLoggedEditedAndDeleted() {
        logModerateNausea()
        // The form's choice lands as text in the event's severity channel.
        assertEquals(OhdScalar.Text("moderate"), events("symptom.nausea").single().channels.first { it.path == "severity" }.scalar)
        scrollTo("Moderate")
        compose.onNodeWithText("Moderate").performClick()
        compose.onNodeWithText("severe").performClick()
        compose.onNodeWithText("Save").performClick()
        // The edit leaves exactly one nausea event, now with severe as its severity.
        until { events("symptom.nausea").map { it.channels.first { c -> c.path == "severity" }.scalar } == listOf(OhdScalar.Text("severe")) }
        scrollTo("Severe")
        compose.onNodeWithText("Severe").performClick()
        compose.onNodeWithText("Delete").performClick()
        waitFor("Delete this symptom?")
        compose.onNodeWithText("Delete").performClick()
        // The confirmed delete leaves no nausea event.
        until { events("symptom.nausea").isEmpty() }
    }

    @Test fun aPainScoreIsStoredFromTheMeasurementScreen() {
        show(OhdRoute.LogMeasurement.route)
        // The pain scale row may sit below the visible part of the list, so the test scrolls it
        // into composition first.
        scrollTo("Pain scale (0–10)")
        compose.onNodeWithText("Pain scale (0–10)").performClick()
        waitFor("0 = no pain · 10 = worst imaginable")
        // Choosing 3 on the 0–10 scale stores an integer channel, not a real one.
        compose.onNodeWithText("3").performClick()
        compose.onNodeWithText("Save").performClick()
        waitToast("Logged pain 3/10")
        assertEquals(OhdScalar.Int(3), events("measurement.pain").single().channels.single().scalar)
    }

    /**
     * Stores a body.mass reading and, at the same timestamp and with the same correlation id, a
     * non-top-level energy event, then returns the mass event's ulid. The cast holds only when
     * putEvent committed.
     */
    private fun weighIn(): String {
        val at = System.currentTimeMillis()
        val o = StorageRepository.putEvent(EventInput(timestampMs = at, eventType = "body.mass", correlationId = "scan-1",
            channels = listOf(EventChannelInput("value", OhdScalar.Real(80.0))))).getOrThrow()
        StorageRepository.putEvent(EventInput(timestampMs = at, eventType = "nutrition.energy_kcal", correlationId = "scan-1",
            channels = listOf(EventChannelInput("value", OhdScalar.Real(250.0))), topLevel = false)).getOrThrow()
        return (o as PutEventOutcome.Committed).ulid
    }

    @Test fun aCorrectionSupersedesTheEventAndKeepsItsChildren() {
        val ulid = weighIn()
        show(OhdRoute.EditEvent.forUlid(ulid))
        // The NUTRITION heading appears once the editor has loaded the event together with its
        // correlated child.
        waitFor("NUTRITION")
        // 80.0 is the mass value as the editor renders it in its field.
        compose.onNodeWithText("80.0").performTextReplacement("82")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        waitToast("Saved correction. Original kept for audit.")
        val now = events("body.mass").single()
        // A single body.mass comes back, under a new ulid, so the correction was stored as a new
        // event.
        assertNotEquals(ulid, now.ulid)
        // The correlation id is carried over, which keeps the energy child linked to the corrected
        // reading.
        assertEquals(listOf(OhdScalar.Real(82.0), "scan-1"), listOf(now.channels.single().scalar, now.correlationId))
    }

    @Test fun aMalformedCorrectionShowsWhyAndStoresNothing() {
        val ulid = weighIn()
        show(OhdRoute.EditEvent.forUlid(ulid))
        waitFor("80.0")
        compose.onNodeWithText("80.0").performTextReplacement("eighty")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The parse error names the channel path and the rejected text.
        waitToast("value: \"eighty\" is not a valid value")
        // The only body.mass is still the original, with its id and value unchanged.
        assertEquals(listOf(ulid to OhdScalar.Real(80.0)), events("body.mass").map { it.ulid to it.channels.single().scalar })
    }
}
