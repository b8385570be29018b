/*
 * Calls each storage tool by name with a JSON body through StorageRepository.executeToolJson and
 * reads the JSON replies. The store is opened on the device before each test. The helpers turn a
 * reply into a JSONObject or pull one array out of it as a list of objects. Each test writes,
 * edits and removes one kind of record and checks the matching list tool. Further tests cover the
 * health profile, a case timeline, event deletion, failure results and the widget and chart
 * renderers.
 */
package com.velnomex.connect.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tools as the screens call them: StorageRepository.executeToolJson over the on-device store. */
@RunWith(RobolectricTestRunner::class)
class StorageToolsTest {
    @Before fun open() {
        StorageRepository.init(ApplicationProvider.getApplicationContext<Context>())
        StorageRepository.openOrCreate("0f".repeat(32)).getOrThrow()
    }

    /**
     * getOrThrow fails the test at once on any tool failure, and the reply must parse as a JSON
     * object.
     */
    private fun tool(name: String, input: JSONObject = JSONObject()) =
        JSONObject(StorageRepository.executeToolJson(name, input.toString()).getOrThrow())

    /**
     * getJSONArray throws when the key is missing, so a reply lacking the list fails the test.
     */
    private fun list(name: String, key: String, input: JSONObject = JSONObject()): List<JSONObject> =
        tool(name, input).getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test fun contactsAreRecordedEditedAndRemoved() {
        val id = tool("record_contact", JSONObject().put("name", "Dr Lee").put("kind", "person").put("phone", "123"))
            .getString("fact_id")
        // Passing the fact_id back edits the same contact; the phone left out of this call is gone
        // afterwards, so an edit replaces fields rather than merging them.
        tool("record_contact", JSONObject().put("fact_id", id).put("name", "Dr Lee-Park").put("kind", "person"))
        val contacts = list("list_contacts", "contacts")
        assertEquals(listOf(id to "Dr Lee-Park"), contacts.map { it.getString("fact_id") to it.getString("name") })
        assertTrue(!contacts[0].has("phone"))
        tool("remove_contact", JSONObject().put("fact_id", id))
        assertEquals(0, list("list_contacts", "contacts").size)
    }

    @Test fun aRegimenKeepsItsPackagesUntilDiscontinued() {
        val regimen = tool("start_medication_regimen", JSONObject().put("name", "Aspirin").put("dose_value", 500.0)
            .put("dose_unit", "mg").put("on_hand", true)).getString("regimen_id")
        val pkg = tool("record_medication_package", JSONObject().put("name", "Aspirin").put("regimen_id", regimen)
            .put("doses_total", 20).put("doses_left", 20)).getString("package_id")
        // A package for another regimen id, which must not appear in the listing filtered to this
        // regimen.
        tool("record_medication_package", JSONObject().put("name", "Other").put("regimen_id", "another"))
        // The same package_id again updates that package in place: one dose used, status set to
        // used.
        tool("record_medication_package", JSONObject().put("name", "Aspirin").put("package_id", pkg)
            .put("regimen_id", regimen).put("doses_left", 19).put("doses_total", 20).put("status", "used"))
        val packages = list("list_medication_packages", "packages", JSONObject().put("regimen_id", regimen))
        assertEquals(listOf(Triple(pkg, 19, "used")), packages.map { Triple(it.getString("package_id"), it.getInt("doses_left"), it.getString("status")) })
        val active = list("list_active_regimens", "regimens").single()
        assertEquals(listOf(regimen, 500.0, true), listOf(active.getString("regimen_id"), active.getDouble("dose_value"), active.getBoolean("on_hand")))
        // The profile's first medication carries the regimen's unit.
        assertEquals("mg", tool("get_health_profile").getJSONArray("medications").getJSONObject(0).getString("dose_unit"))
        tool("discontinue_medication_regimen", JSONObject().put("regimen_id", regimen))
        assertEquals(0, list("list_active_regimens", "regimens").size)
    }

    @Test fun watchesStartAndStop() {
        val id = tool("start_measurement_watch", JSONObject().put("metric", "heart_rate").put("quick", false)
            .put("schedule", "every:8h")).getString("watch_id")
        val w = list("list_measurement_watches", "watches").single()
        assertEquals(listOf(id, "heart_rate", "every:8h", false), listOf(w.getString("watch_id"), w.getString("metric"), w.getString("schedule"), w.getBoolean("quick")))
        tool("stop_measurement_watch", JSONObject().put("watch_id", id))
        assertEquals(0, list("list_measurement_watches", "watches").size)
    }

    @Test fun automationRulesAreCreatedAndDeleted() {
        tool("create_automation_rule", JSONObject().put("trigger", "threshold:heart_rate>=120").put("action", "notify:High|Rest"))
        val rule = list("list_automation_rules", "rules").single()
        assertEquals(listOf("threshold:heart_rate>=120", "notify:High|Rest"), listOf(rule.getString("trigger"), rule.getString("action")))
        // Rules are deleted by the fact_id the list returns, passed as rule_id.
        tool("delete_automation_rule", JSONObject().put("rule_id", rule.getString("fact_id")))
        assertEquals(0, list("list_automation_rules", "rules").size)
    }

    @Test fun theHealthProfileAndACaseTimelineShowWhatTheFormsRecorded() {
        // A fresh store has no blood type, so the profile holds null for it.
        assertTrue(tool("get_health_profile").isNull("blood_type"))
        val case = tool("record_doctor_visit", JSONObject().put("case_type", "visit").put("practitioner_name", "Dr Lee"))
            .getString("case_ulid")
        // Form submissions that FormCatalog builds for the case; the cast asserts each is a tool
        // call, and each is then run by name.
        for (sub in listOf(FormCatalog.DIAGNOSIS.submit(mapOf("name" to "Asthma"), case), FormCatalog.NOTE.submit(mapOf("note" to "Rest"), case))) {
            sub as FormSubmit.Tool
            tool(sub.name, sub.body)
        }
        tool("record_blood_type", JSONObject().put("group", "A").put("rh", "positive"))
        val profile = tool("get_health_profile", JSONObject().put("mode", "emergency"))
        assertEquals("A", profile.getJSONObject("blood_type").getString("group"))
        assertEquals("Asthma", profile.getJSONArray("conditions").getJSONObject(0).getString("name"))
        val timeline = list("get_case_timeline", "events", JSONObject().put("case_ulid", case))
        // Three events in order: the visit, the diagnosis as profile.condition and the note, which
        // also appears as clinical.visit.
        assertEquals(listOf("clinical.visit", "profile.condition", "clinical.visit"), timeline.map { it.getString("event_type") })
        assertEquals("Dr Lee", timeline[0].getJSONObject("channels").getString("practitioner_name"))
    }

    @Test fun deleteEventHidesTheEventAndFailuresAnswerAnError() {
        val ulid = tool("record_attribute", JSONObject().put("label", "Diet").put("value", "vegan")).getString("fact_id")
        // Profile events newest first, at most 20; the attribute just written is the only match.
        val query = JSONObject().put("event_type_prefix", "profile.").put("limit", 20).put("order", "desc")
        assertEquals(listOf(ulid), list("query_events", "events", query).map { it.getString("ulid") })
        tool("delete_event", JSONObject().put("ulid", ulid))
        assertEquals(JSONArray().toString(), tool("query_events", query).getJSONArray("events").toString())
        // A second delete fails, and its message names the missing ulid.
        assertEquals("no event $ulid", StorageRepository.executeToolJson("delete_event", JSONObject().put("ulid", ulid).toString()).exceptionOrNull()?.message)
        // A tool call with an empty body fails as a Result instead of throwing.
        assertTrue(StorageRepository.executeToolJson("case_get_timeline", "{}").isFailure)
    }

    @Test fun renderersDrawTheSpecOrRefuseIt() {
        // Renders a small widget spec to SVG text that includes the title and a value.
        val svg = StorageRepository.renderWidgetJson("""{"title":"Glucose","values":[5.4,6.1]}""", true).getOrThrow()
        assertTrue(svg.startsWith("<svg") && "Glucose" in svg && "6.1" in svg)
        // Text that is not JSON is refused as a failed Result.
        assertTrue(StorageRepository.renderChartJson("not json", false).isFailure)
    }
}
