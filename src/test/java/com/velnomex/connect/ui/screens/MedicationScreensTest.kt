/*
 * Checks the medication screens end to end under Robolectric, entering from the Home screen of a
 * freshly launched MainActivity rather than from a hosted route. Each test is wrapped in
 * medication() or detail(). These launch the activity, seed the store through tool calls once it
 * is open, open the medication list, and for detail() one regimen as well, then run the test body
 * before the scenario closes. Form fields are addressed by their index among editable nodes, so
 * adding or reordering a field on a screen shifts those indices. Results are checked on screen and
 * again by reading the store back through the same tools.
 */
package com.velnomex.connect.ui.screens

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.StorageRepository
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The medication screens over the on-device store, reached from Home: regimens, doses, packages, the library. */
@RunWith(RobolectricTestRunner::class)
class MedicationScreensTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before each test, ahead of any activity launch.
     */
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())

    private fun tool(name: String, input: JSONObject = JSONObject()) =
        JSONObject(StorageRepository.executeToolJson(name, input.toString()).getOrThrow())

    /**
     * Turns list_active_regimens' JSON array into a list of objects so tests can map over it.
     */
    private fun regimens() = tool("list_active_regimens").getJSONArray("regimens").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * The number of packages recorded for one regimen.
     */
    private fun packages(regimen: String) =
        tool("list_medication_packages", JSONObject().put("regimen_id", regimen)).getJSONArray("packages").length()

    /**
     * Starts a 500 mg regimen and returns its regimen_id; later tests pass this id to delete_event
     * as a ulid, and the error text names it as a medication.regimen_started event.
     */
    private fun aspirin() = tool("start_medication_regimen", JSONObject().put("name", "Aspirin").put("dose_value", 500.0)
        .put("dose_unit", "mg")).getString("regimen_id")

    /**
     * Polls for up to 10 s without idling the main looper, which is enough for nodes the screens
     * compose.
     */
    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The toast is posted to the main looper, which waitUntil alone does not run. */
    private fun toast(text: String) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text }

    /**
     * The i-th editable node in tree order across the whole screen; it fails if there are fewer.
     */
    private fun field(i: Int) = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * Requires a click action too, so it picks the button over a title or label that shows the
     * same words.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /** The app at the medication list; [setUp] runs once the store is open. */
    private fun medication(setUp: () -> Unit = {}, test: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        // setUp runs once the activity is up and the store is open, and before navigating, so the
        // list shows what it seeded.
        setUp()
        compose.onNodeWithText("Medication").performScrollTo().performClick()
        showing("MY MEDS")
        test()
    }

    private fun detail(setUp: (String) -> Unit = {}, test: (String) -> Unit) {
        // Set inside the setUp lambda, then read only by the body that runs after it.
        var id = ""
        medication({ id = aspirin(); setUp(id) }) {
            showing("Aspirin 500 mg")
            compose.onNodeWithText("Aspirin 500 mg").performClick()
            showing("Remove medication")
            test(id)
        }
    }

    @Test fun aRegimenStartedIsShownAndItsDoseTakenToday() = medication {
        // Several "+ Add" nodes can exist, so the first is taken.
        compose.onAllNodesWithText("+ Add")[0].performClick()
        field(0).performTextInput("Ibuprofen")
        field(1).performTextInput("400")
        field(2).performTextInput("mg")
        button("Add").performScrollTo().performClick()
        showing("Ibuprofen 400 mg")
        compose.onNodeWithText("Take").performClick()
        showing("400 mg")
        assertEquals("Logged Ibuprofen", ShadowToast.getTextOfLatestToast())
        // A regimen added this way is quick and not on hand; the one the library adds is the
        // reverse.
        assertEquals(listOf(true to false), regimens().map { it.getBoolean("quick") to it.getBoolean("on_hand") })
    }

    /**
     * Sums doses_left over every package of the regimen.
     */
    private fun dosesLeft(regimen: String) = tool("list_medication_packages", JSONObject().put("regimen_id", regimen))
        .getJSONArray("packages").let { a -> (0 until a.length()).sumOf { a.getJSONObject(it).getInt("doses_left") } }

    @Test fun aDoseTakenFromAPackAppearsInTheDetailsRecentDoses() = detail({ id ->
        for (left in listOf(5, 3)) tool("record_medication_package", JSONObject().put("name", "Aspirin").put("regimen_id", id)
            .put("doses_total", 10).put("doses_left", left))
    }) { id ->
        showing("No doses logged yet.")
        // The two packages start with 5 + 3 = 8 doses left.
        compose.onNodeWithText("Take now").performClick()
        button("Take").performScrollTo().performClick()
        showing("500 · mg · taken")
        // 8 − 1 = 7: taking once removes one dose from one package.
        assertEquals(7, dosesLeft(id))
    }

    @Test fun aScannedPackageIsAddedEditedAndDiscarded() = detail { id ->
        compose.onNodeWithText("+ Scan").performClick()
        // The checks below expect the screen to mark this as a GS1 scan and to show its lot as
        // ABC12.
        field(0).performTextInput("0109506000134352" + "10ABC12")
        compose.onNodeWithText("Use code").performClick()
        showing("From a GS1 scan")
        // 10 in both fields gives an unopened package with 10 of 10 doses.
        field(4).performTextInput("10")
        field(5).performTextInput("10")
        button("Add package").performScrollTo().performClick()
        showing("unopened · 10 of 10 doses")
        compose.onNodeWithText("Lot ABC12").assertExists()
        compose.onNodeWithContentDescription("Edit").performScrollTo().performClick()
        // Field 5 holds the doses left: 6 turns the label into "opened · 6 of 10".
        field(5).performTextReplacement("6")
        button("Save changes").performScrollTo().performClick()
        showing("opened · 6 of 10 doses")
        compose.onNodeWithContentDescription("Edit").performScrollTo().performClick()
        compose.onNodeWithText("Delete package").performScrollTo().performClick()
        button("Delete").performClick()
        showing("Nothing recorded on hand.")
        // Deleting the only package leaves none in the store.
        assertEquals(0, packages(id))
    }

    @Test fun anEditedRegimenReplacesTheOldOne() = detail {
        compose.onNodeWithText("Edit").performClick()
        // Field 1 holds the dose value, changed from 500 to 250.
        field(1).performTextReplacement("250")
        button("Save changes").performScrollTo().performClick()
        showing("Aspirin 250 mg")
        assertEquals("Updated Aspirin", ShadowToast.getTextOfLatestToast())
        // Still a single active regimen, so the edit replaced it rather than adding another.
        assertEquals(listOf(250.0), regimens().map { it.getDouble("dose_value") })
    }

    @Test fun oneScheduleEditedKeepsTheOthers() = medication({
        // The schedule is a JSON array string with two entries.
        tool("start_medication_regimen", JSONObject().put("name", "Metformin").put("schedule", """["anchor:08:00","every:8h"]"""))
    }) {
        // The list shows both entries joined by " · ".
        showing("at 08:00 · every 8h")
        compose.onNodeWithText("Metformin").performClick()
        showing("at 08:00")
        compose.onNodeWithText("at 08:00").performClick()
        field(0).performTextReplacement("09:00")
        button("Done").performScrollTo().performClick()
        // Only the first entry changed; every 8h is kept.
        showing("at 09:00 · every 8h")
    }

    @Test fun aDiscontinuedRegimenLeavesTheActiveList() = detail {
        compose.onNodeWithText("Remove medication").performClick()
        button("Remove").performClick()
        showing("No medication yet.")
        assertEquals("Removed Aspirin", ShadowToast.getTextOfLatestToast())
        assertEquals(0, regimens().size)
    }

    @Test fun aRegimenGoneMeanwhileIsNeitherRemovedNorReplaced() = detail { id ->
        tool("delete_event", JSONObject().put("ulid", id))
        compose.onNodeWithText("Remove medication").performClick()
        button("Remove").performClick()
        // toast() idles the main looper, because the toast is only posted there.
        toast("Couldn't remove Aspirin: no medication.regimen_started $id")
        compose.onNodeWithText("Edit").performClick()
        field(1).performTextReplacement("250")
        button("Save changes").performScrollTo().performClick()
        toast("Couldn't update Aspirin: no medication.regimen_started $id")
        // Neither the remove nor the update created a regimen.
        assertEquals(0, regimens().size)
    }

    @Test fun aScanThatIsNoGs1CodeSaysSoAndStoresNothing() = detail { id ->
        compose.onNodeWithText("+ Scan").performClick()
        // Text that is no GS1 code makes the dialog offer manual entry instead of filling the
        // form.
        field(0).performTextInput("hello")
        compose.onNodeWithText("Use code").performClick()
        showing("Enter it manually")
        button("Cancel").performScrollTo().performClick()
        // Cancel closes the dialog without adding a package.
        compose.onNodeWithText("Enter it manually").assertDoesNotExist()
        assertEquals(0, packages(id))
    }

    /**
     * Starting and then discontinuing the aspirin regimen leaves the active list empty but the
     * medication still offered by the library.
     */
    @Test fun theLibraryAddsAMedicationOnHand() = medication({ tool("discontinue_medication_regimen", JSONObject().put("regimen_id", aspirin())) }) {
        compose.onNodeWithText("Library").performClick()
        showing("Aspirin")
        compose.onNodeWithText("Aspirin").performClick()
        button("Add").performClick()
        showing("Aspirin 500 mg")
        assertEquals("Added Aspirin to on-hand", ShadowToast.getTextOfLatestToast())
        val r = regimens().single()
        // Added from the library: on hand, not quick.
        assertEquals(listOf("Aspirin", 500.0, true, false), listOf(r.getString("name"), r.getDouble("dose_value"), r.getBoolean("on_hand"), r.getBoolean("quick")))
    }

    @Test fun aCustomMedicationKeepsItsIngredients() = medication {
        compose.onNodeWithText("Library").performClick()
        compose.onNodeWithText("+ New").performClick()
        field(0).performTextInput("Fish oil")
        compose.onNodeWithText("Scan code").performClick()
        // The scan dialog's field is the newest editable node, so onLast reaches it regardless of
        // how many fields the form has.
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("0109506000134352")
        compose.onNodeWithText("Use code").performClick()
        showing("GTIN 09506000134352")
        compose.onAllNodesWithText("+ Add")[0].performClick()
        // After the name and scan fields, fields 3 and 4 are the first ingredient's name and
        // amount.
        field(3).performTextInput("EPA")
        field(4).performTextInput("180")
        button("Save").performScrollTo().performClick()
        showing("as needed")
        val ing = regimens().single().getJSONArray("composition").getJSONObject(0)
        // The unit was never typed, so mg is the ingredient's default unit.
        assertEquals(listOf("EPA", 180.0, "mg"), listOf(ing.getString("name"), ing.getDouble("amount"), ing.getString("unit")))
        // The GTIN taken from the scan is stored on the regimen, matching what the screen showed.
        assertEquals("09506000134352", regimens().single().getString("gtin"))
    }
}
