/*
 * Runs the Cord chat end to end against a CordAssistantStandIn that is reachable at its origin.
 * The test seeds the store with heart.rate and body.weight events and opens Settings ▸ Cord. It
 * enters the origin as the server address, sends a question and waits for a reply that counts only
 * the heart.rate events. It then renders the one chart the assistant recorded through the app's
 * own renderChartSegment and checks the resulting SVG.
 */
package com.velnomex.connect.ui

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.screens.cord.renderChartSegment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cord.CordAssistantStandIn

/** Settings ▸ Cord ▸ Open chat: a question answered from the store through the tools, with a chart. */
@RunWith(RobolectricTestRunner::class)
class CordChatTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val assistant = CordAssistantStandIn().start()

    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ctx)

    @After fun stop() = assistant.stop()

    @Test fun aMessageGetsAReplyWhoseChartRendersFromStoredEvents() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // Three heart.rate readings 1 ms apart, the last being 72.0, give the expected "3
            // readings; the latest is 72.0". The body.weight event below must not be counted among
            // them.
            listOf(61.0, 64.0, 72.0).forEachIndexed { i, v ->
                StorageRepository.putEvent(EventInput(timestampMs = 1_700_000_000_000 + i, eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(v))))).getOrThrow()
            }
            StorageRepository.putEvent(EventInput(timestampMs = 1_700_000_000_010, eventType = "body.weight", channels = listOf(EventChannelInput("value", OhdScalar.Real(70.0))))).getOrThrow()
            compose.onNodeWithText("SETTINGS").performClick()
            compose.onNodeWithText("Cord").performScrollTo().performClick()
            compose.onNodeWithText("https://").performTextInput(assistant.origin)
            compose.onNodeWithText("Open chat").performClick()
            compose.onNodeWithText("Ask about your data").performTextInput("How is my heart rate?")
            compose.onNodeWithText("Send").performClick()
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText("You have 3 heart.rate readings; the latest is 72.0.").fetchSemanticsNodes().isNotEmpty()
            }
            assertEquals(0, compose.onAllNodesWithText("Chart failed", substring = true).fetchSemanticsNodes().size)
            // single() requires that exactly one chart was handed out. Rendering it here yields
            // the SVG text, and getOrThrow turns a render failure into a test failure.
            val svg = runBlocking { renderChartSegment(assistant.charts.single()) }.getOrThrow()
            // The points attribute must hold three space-separated entries, one per heart.rate
            // reading, and 72 must appear as element text. Passing svg as the message prints the
            // whole SVG when the check fails.
            assertTrue(svg, Regex("""points="([^"]+)"""").find(svg)!!.groupValues[1].split(' ').size == 3 && ">72<" in svg)
        }
    }
}
