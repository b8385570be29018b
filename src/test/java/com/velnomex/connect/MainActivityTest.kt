/*
 * Launches the main activity under Robolectric with native graphics, so the window can really be
 * drawn. The first test expects the storage file to exist and the screen to read 0 events. It
 * prints every text on screen, saves a PNG of the window and writes one heart-rate event straight
 * through StorageRepository. A second launch must then read 1 events with no log lines under the
 * OhdMain tag. The second test taps a home tile and checks that the matching tab becomes selected.
 */
package com.velnomex.connect

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** The app's start; `startsFreshAndReopensWithTheKeptKey` is also the README's start command (texts + target/start.png). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Created empty, so each test launches its own activity with ActivityScenario and the rule
     * only finds and drives the Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    // Robolectric installs no content providers, so the startup provider that starts WorkManager doesn't run.
    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())

    /**
     * Polls for up to ten seconds until at least one node carries the text; waitUntil throws if it
     * never shows up.
     */
    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Collects the text of a node and then of all its descendants, depth first and parents before
     * children; a node with no text adds nothing.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }

    @Test fun startsFreshAndReopensWithTheKeptKey() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            assertTrue(StorageRepository.storageFile().exists())
            showing("0 events")
            println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            scenario.onActivity { a ->
                val decor = a.window.decorView
                // The bitmap takes the decor view's laid-out size, so the picture covers the whole
                // window.
                val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                decor.draw(Canvas(bmp))
                File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val beat = EventInput(timestampMs = System.currentTimeMillis(), eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(61.0))))
            StorageRepository.putEvent(beat).getOrThrow()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            showing("1 events")
            assertTrue(ShadowLog.getLogsForTag("OhdMain").isEmpty())
        }
    }

    @Test fun aHomeTileNavigatesToItsRoute() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("History").performScrollTo().performClick()
            compose.onNodeWithText("HISTORY").assertIsSelected()
        }
    }
}
