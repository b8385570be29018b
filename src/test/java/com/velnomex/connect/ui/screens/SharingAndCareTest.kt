/*
 * Drives the Shares, share detail, Cases and encounter screens through Compose UI actions on
 * Robolectric, and checks each step against StorageRepository. Each test launches MainActivity and
 * seeds or reads data straight through the repository. It clicks nodes by their visible text and
 * waits with `showing` for the expected text before it asserts on stored grants or cases. The
 * share test runs in a fixed order: create, pause, edit scope, revoke. The edit replaces the grant
 * with a new one, so the later steps find the share through its new row. One test skips navigation
 * and sets ShareDetailScreen as the activity content, with an id that matches no grant.
 */
package com.velnomex.connect.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.CreateGrantInput
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Shares, share detail, cases, visits and the encounter composer, driven from the Home screen. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen, so that the share list shows its rows below a new share's link.
@Config(qualifiers = "w411dp-h891dp")
class SharingAndCareTest {
    /**
     * An empty compose rule owns no activity and attaches to whatever content an activity sets, so
     * each test launches MainActivity itself through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Runs before each test body, so a test WorkManager exists by the time the test launches
     * MainActivity.
     */
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())

    /**
     * Polls the semantics tree for up to 10 seconds until some node shows exactly this text.
     * waitUntil throws on timeout, so a screen that never appears fails here and not at a later
     * click.
     */
    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first so that entries below the visible part of the Home screen can be clicked.
     * performScrollTo needs a scrollable ancestor, so this helper suits list entries only.
     */
    private fun open(item: String) = compose.onNodeWithText(item).performScrollTo().performClick()

    /**
     * Only the label varies between grants built here, and every grant reads only heart.rate. The
     * other positional arguments are passed through as they stand.
     */
    private fun grantInput(label: String) =
        CreateGrantInput(label, "user", null, "always", "allow", null, listOf("heart.rate"), emptyList(), emptyList(), emptyList())

    @Test fun aShareIsCreatedListedPausedOpenedEditedAndRevoked() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Stores one heart.rate reading before Shares is opened. The form is then expected to
            // offer "Rate", and picking it yields readEventTypes of exactly heart.rate.
            StorageRepository.putEvent(EventInput(timestampMs = System.currentTimeMillis(), eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(61.0))))).getOrThrow()
            open("Shares")
            compose.onNodeWithText("New share").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Dr. Ada")
            showing("Rate")
            compose.onNodeWithText("Rate").performClick()
            compose.onNodeWithText("Create share").performScrollTo().performClick()
            // The new row reads "family · active". The test then takes the only stored grant as
            // the one just made.
            showing("family · active")
            val made = StorageRepository.listGrants().getOrThrow().single()
            assertEquals(listOf("heart.rate"), made.readEventTypes)
            compose.onNodeWithText("Share link").assertExists()

            // The test takes the single toggleable node as the share's pause control. Pausing
            // keeps the grant and sets its suspendedAtMs.
            compose.onNode(isToggleable()).performClick()
            showing("family · paused")
            assertNotNull(StorageRepository.getGrant(made.ulid).getOrThrow()!!.suspendedAtMs)

            compose.onNodeWithText("Dr. Ada").performClick()
            showing("Reads: heart.rate")
            // The detail view must show both the read scope and the text grant_suspend left by the
            // pause made from the list.
            showing("grant_suspend")
            compose.onNodeWithText("Edit scope").performClick()
            compose.onNodeWithText("Let them add data too (write)").performScrollTo().performClick()
            compose.onNodeWithText("Save").performClick()
            showing("New share")
            val now = StorageRepository.listGrants().getOrThrow().single()
            // Saving an edited scope does not update in place. The listing holds one grant with a
            // new ulid that carries the write type, while the old grant can still be fetched and
            // has revokedAtMs set.
            assertNotEquals(made.ulid, now.ulid)
            assertEquals(listOf("heart.rate"), now.writeEventTypes)
            assertNotNull(StorageRepository.getGrant(made.ulid).getOrThrow()!!.revokedAtMs)

            showing("doctor · active")
            // The label can match more than one node after the edit, so the first match is opened.
            compose.onAllNodesWithText("Dr. Ada").onFirst().performClick()
            showing("Writes: heart.rate")
            compose.onNodeWithText("Revoke").performClick()
            // The first click opens a confirmation whose button is also labelled "Revoke"; the
            // last matching node is taken as that button.
            compose.onAllNodesWithText("Revoke").onLast().performClick()
            showing("New share")
            assertTrue(StorageRepository.listGrants().getOrThrow().isEmpty())
            // ShadowToast records the toasts Robolectric would have shown, so the latest one can
            // be compared as text.
            assertEquals("Share revoked.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun aReissuedShareHasANewToken() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The grant is created through the repository before Shares is opened, so the list
            // must show it on first load.
            val first = StorageRepository.createGrant(grantInput("Mum")).getOrThrow()
            open("Shares")
            showing("Mum")
            compose.onNodeWithText("Mum").performClick()
            showing("Re-issue")
            compose.onNodeWithText("Re-issue").performClick()
            showing("ohd://grant/", substring = true)
            // After re-issue the listing has two grants, so the first grant stays listed beside
            // the new one. The link on screen must not carry the first grant's token.
            assertEquals(2, StorageRepository.listGrants().getOrThrow().size)
            compose.onNodeWithText("ohd://grant/${first.token}").assertDoesNotExist()
            assertEquals("Re-issued share link below.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test fun aVisitIsStartedAddedToListedAndForceClosed() {
        ActivityScenario.launch(MainActivity::class.java).use {
            open("Record a visit")
            compose.onNodeWithText("Start encounter").performClick()
            showing("Encounter")
            showing("Visit")
            // On the encounter screen the first "+ Add" is clicked. The dialog's Save is the last
            // "Save" node and the encounter's own Save is the first.
            compose.onAllNodesWithText("+ Add").onFirst().performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Knee swollen")
            compose.onAllNodesWithText("Save").onLast().performClick()
            showing("Knee swollen")
            // Exactly one case comes back from listCases(false) once the note is saved. After
            // Force close that same call returns none, yet getCase still finds the case, now with
            // endedAtMs set.
            val case = StorageRepository.listCases(false).getOrThrow().single()
            compose.onAllNodesWithText("Save").onFirst().performClick()

            open("Cases")
            showing("Visit")
            compose.onNodeWithText("Visit").performClick()
            showing("Knee swollen")
            compose.onNodeWithText("Force close").performClick()
            showing("closed", substring = true)
            assertTrue(StorageRepository.listCases(false).getOrThrow().isEmpty())
            assertNotNull(StorageRepository.getCase(case.ulid).getOrThrow().endedAtMs)
        }
    }

    /**
     * The screen gets an id of ulid shape that names no grant, plus no-op callbacks. It must say
     * so, offer no Revoke, and store nothing, not even a revoked grant, which is checked with
     * includeRevoked = true.
     */
    @Test fun aShareThatIsNotThereSaysSoAndChangesNothing() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { a ->
                a.setContent { ShareDetailScreen("01NOSUCHSHARE0000000000000", PaddingValues(), {}, {}, {}) }
            }
            showing("Share not found.")
            compose.onNodeWithText("Revoke").assertDoesNotExist()
            assertTrue(StorageRepository.listGrants(includeRevoked = true).getOrThrow().isEmpty())
        }
    }

    /**
     * Substring form of `showing`, used where only part of a node's text is known, such as a link
     * prefix or the word "closed".
     */
    private fun showing(text: String, substring: Boolean) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
