/*
 * Exercises Settings screens that keep data: contacts, custom forms, automation rules, health
 * profile facts and the widget showcase. Each screen is set as MainActivity's content and driven
 * through nodes found by their text. `show` launches one scenario on first use and reuses it for
 * later calls in the same test. The scenario is closed after each test. Results are checked
 * outside the UI through loadContacts, FormStore, loadAutomationRules, the health-profile tool
 * JSON or NotificationCenter's unread count. One test skips the UI and opens the store, submits a
 * form and runs TriggerEngine itself.
 */
package com.velnomex.connect.ui.screens.settings

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.FormEntryKind
import com.velnomex.connect.data.FormRegistry
import com.velnomex.connect.data.FormStore
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.data.NotificationCenter
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.TriggerEngine
import com.velnomex.connect.ui.components.FormSheet
import com.velnomex.connect.ui.nav.OhdNavHost
import com.velnomex.connect.ui.nav.OhdRoute
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings screens that keep data: contacts, forms, automations, health profile, widget showcase. */
@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the application context again.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Null until the first `show`; a later `show` in the same test replaces the content of this
     * same activity.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    // Robolectric installs no content providers, so the startup provider that starts WorkManager doesn't run.
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    /**
     * Closes the activity, if one was launched, so the next test starts a new one.
     */
    @After fun close() { scenario?.close() }

    /** Starts the app (which opens the store) and shows [content] in its activity. */
    private fun show(content: @Composable () -> Unit) {
        // Launches only when no scenario exists yet, and keeps the new one for reuse and for
        // closing.
        val s = scenario ?: ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
        s.onActivity { it.setContent { content() } }
    }

    /**
     * The second positional argument of onAllNodesWithText is the substring flag, so the default
     * false means an exact match.
     */
    private fun showing(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun click(text: String) {
        val node = compose.onNodeWithText(text)
        // Rows below the fold are scrolled to first; a sheet's or dialog's buttons have no scroll parent.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Selects an editable node that also has exactly this text. That text is its label before
     * typing, or the value already typed, as when a contact is edited by its current name.
     */
    private fun input(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    /**
     * Polls every 20 ms for up to 10 seconds without waiting on Compose. The final assertTrue
     * checks the condition once more, so a timeout fails the test.
     */
    private fun waitFor(what: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!what() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(what())
    }

    @Test fun aContactIsAddedEditedAndRemoved() {
        show { ContactsScreen(onBack = {}) }
        showing("None yet.")
        click("+ Add")
        input("Name (e.g. Dr. Novák)").performTextInput("Dr Lee")
        input("Phone (optional)").performTextInput("123")
        click("Save")
        showing("Dr Lee")
        // Exactly one contact must be stored, with the optional phone saved as typed.
        val added = loadContacts().single()
        assertEquals("123", added.phone)

        click("Dr Lee")
        input("Dr Lee").performTextReplacement("Dr Lee-Park")
        click("Save")
        showing("Dr Lee-Park")
        // Editing keeps the same factId and changes only the name, so the contact is updated in
        // place.
        assertEquals(listOf(added.factId to "Dr Lee-Park"), loadContacts().map { it.factId to it.name })

        click("Dr Lee-Park")
        click("Delete contact")
        // "Delete contact" opens a confirmation whose button is "Delete".
        click("Delete")
        showing("None yet.")
        assertEquals(emptyList<Contact>(), loadContacts())
    }

    @Test fun aCustomFormIsBuiltSavedListedAndLogsAValue() {
        val toasts = mutableListOf<String>()
        show {
            val nav = rememberNavController()
            OhdNavHost(nav, PaddingValues(0.dp), toast = { toasts += it })
            // Runs once after the first composition and moves the nav host to the forms settings
            // route. Toasts are collected into `toasts` for the assertion.
            androidx.compose.runtime.LaunchedEffect(Unit) { nav.navigate(OhdRoute.SettingsForms.route) }
        }
        click("Create in form builder")
        input("e.g. Grip strength").performTextInput("Grip strength")
        click("+ Add field")
        input("e.g. Left hand").performTextInput("Left hand")
        input("Unit (optional)").performTextInput("kg")
        click("Done")
        // The field label "Left hand" gives the path left_hand, which the stored spec later
        // confirms.
        showing("left_hand")
        click("Save form")
        showing("1 field · Left hand")
        // The toast names the form and its field count, here 1.
        assertEquals(listOf("Saved \"Grip strength\" (1 fields)"), toasts)
        val spec = FormStore.load(ctx).single()
        assertEquals(listOf("left_hand" to "kg"), spec.fields.map { it.path to it.unit })

        // The form is offered where measurement forms are chosen, and logs its value.
        val def = FormRegistry.forKind(ctx, FormEntryKind.MEASUREMENT).single { it.id == spec.id }
        var submit: FormSubmit? = null
        // A state flag, so the sheet leaves composition once it hands back its submission.
        val shown = mutableStateOf(true)
        show { if (shown.value) FormSheet(def, onDismiss = {}, onSubmit = { submit = it; shown.value = false }) }
        input("Left hand").performTextInput("42.5")
        click("Save")
        compose.waitForIdle()
        // FormSheet only returns a FormSubmit, and the test writes the batch itself. The stored
        // type joins grip_strength, from the form name, with the field path:
        // form.grip_strength.left_hand. Visibility All keeps visibility from excluding it.
        StorageRepository.putEventBatch((submit as FormSubmit.Batch).events).getOrThrow()
        val logged = StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf("form.grip_strength.left_hand"),
            visibility = EventVisibility.All)).getOrThrow().single()
        assertEquals(OhdScalar.Real(42.5), logged.channels.single { it.path == "value" }.scalar)
    }

    @Test fun aRuleAddedFiresOnAMatchingWriteAndIsRemoved() {
        show { AutomationsScreen(onBack = {}) }
        showing("None yet.")
        click("+ Add automation")
        click(TriggerKind.Threshold.label)
        input("value (e.g. 14)").performTextInput("10")
        input("Notification message").performTextInput("Check your glucose")
        click("Add")
        // The rule row is built from the metric and the typed 10: "when glucose>10".
        showing("when glucose>10")

        val reading = EventInput(timestampMs = System.currentTimeMillis(), eventType = "blood.glucose",
            channels = listOf(EventChannelInput("value", OhdScalar.Real(12.0))))
        StorageRepository.putEvent(reading).getOrThrow()
        // A 12.0 glucose reading exceeds the threshold of 10 and must raise exactly one unread
        // notification. The count is polled, not read once.
        waitFor { NotificationCenter.unreadCount(ctx) == 1 }

        // Clicking the rule row removes it without a confirmation, which leaves the list and the
        // stored rules empty.
        click("when glucose>10")
        showing("None yet.")
        assertEquals(emptyList<Rule>(), loadAutomationRules())
    }

    @Test fun aThresholdThatIsNotANumberKeepsAddDisabledAndSavesNothing() {
        show { AutomationsScreen(onBack = {}) }
        click("+ Add automation")
        click(TriggerKind.Threshold.label)
        // "high" is not a number, so the Add button stays disabled and no rule is stored.
        input("value (e.g. 14)").performTextInput("high")
        input("Notification message").performTextInput("Check your glucose")
        compose.onNodeWithText("Add").assertIsNotEnabled()
        assertEquals(emptyList<Rule>(), loadAutomationRules())
    }

    @Test fun aBloodPressureThresholdFiresOnTheFormsSystolicReading() {
        StorageRepository.init(ctx)
        // No activity is launched here, so the store is set up and opened directly with a fixed
        // key.
        StorageRepository.openOrCreate("0f".repeat(32)).getOrThrow()
        StorageRepository.executeToolJson("create_automation_rule",
            JSONObject().put("trigger", "threshold:blood_pressure>=140").put("action", "notify:High|Rest").toString()).getOrThrow()
        val bp = FormCatalog.MEASUREMENTS.single { it.id == "blood_pressure" }
        // The form turns systolic 150 and diastolic 95 into an event batch. 150 meets the
        // threshold of 140, so one notification is expected.
        val batch = bp.submit(mapOf("systolic_mmhg" to "150", "diastolic_mmhg" to "95"), null) as FormSubmit.Batch
        StorageRepository.putEventBatch(batch.events).getOrThrow()
        // Evaluation is invoked directly, and the unread count is read right after it.
        TriggerEngine.evaluate(ctx)
        assertEquals(1, NotificationCenter.unreadCount(ctx))
    }

    @Test fun aHealthProfileFactIsAddedThenRemoved() {
        // Reads the allergies array from the JSON returned by the get_health_profile tool.
        fun allergies() = JSONObject(StorageRepository.executeToolJson("get_health_profile", "{}").getOrThrow())
            .getJSONArray("allergies")
        show { HealthProfileScreen(onBack = {}, onNavigateToContacts = {}) }
        showing("No allergies recorded.")
        click("+ Add allergy")
        input("Allergen (e.g. penicillin)").performTextInput("Penicillin")
        input("Severity (optional)").performTextInput("severe")
        click("Save")
        showing("Penicillin")
        assertEquals("severe", allergies().getJSONObject(0).getString("severity"))

        click("Penicillin")
        click("Remove")
        showing("No allergies recorded.")
        assertEquals(0, allergies().length())
    }

    @Test fun theShowcaseRendersBothWidgets() {
        show { WidgetShowcaseScreen(contentPadding = PaddingValues(0.dp), onBack = {}) }
        // The showcase must render exactly two nodes whose text contains "chars", none that report
        // a render failure, and markup that contains the Blood glucose title.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("chars", substring = true).fetchSemanticsNodes().size == 2 }
        assertEquals(0, compose.onAllNodesWithText("RENDER FAILED", substring = true).fetchSemanticsNodes().size)
        showing(">Blood glucose</text>", substring = true)
    }
}
