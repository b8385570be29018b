/*
 * Drives the storage settings screen against a server process started afresh for each test on a
 * temporary database, then checks results in the server's own store. signIn picks the self-hosted
 * option, enters the server URL and taps sign in. It catches the browser intent that Robolectric
 * records, fetches the authorize URL itself and feeds the redirect back as the activity result.
 * Tests then write, sign out, delete remote data or plant an unissued token. Toasts from the
 * screen are what each step waits for.
 */
package com.velnomex.connect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.data.Auth
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.LocalStorageBackend
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.RemoteAuthException
import com.velnomex.connect.data.SessionState
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.screens._shared.StorageOption
import com.velnomex.connect.ui.screens.settings.StorageSettingsScreen
import com.velnomex.connect.ui.theme.OhdConnectTheme
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uniffi.ohd_storage.OhdStorage

/** Settings → Storage against the storage server and sign-in stand-in (target/native/ohd_storage_server). */
@RunWith(RobolectricTestRunner::class)
class RemoteStorageTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The one key given to the server process, used again to open its file directly and to switch
     * the repository in the last test.
     */
    private val key = "0f".repeat(32)
    /**
     * The file is deleted at once, so the server is handed a path with no file yet.
     */
    private val serverFile = File.createTempFile("server", ".db").also { it.delete() }
    private lateinit var server: Process
    private lateinit var url: String
    /**
     * Every message the settings screen reports through its toast callback, in order; tests count
     * them to know an action finished.
     */
    private val toasts = mutableListOf<String>()

    @Before fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        server = ProcessBuilder("target/native/ohd_storage_server", "0", serverFile.path, key).start()
        // With port 0 asked for, the server picks a port; the text after the last space of its
        // first output line is taken as that port.
        url = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine().substringAfterLast(' ')
    }

    @After fun stop() {
        server.destroy()
        serverFile.delete()
    }

    /**
     * Steps the clock by hand: the URL field's blinking cursor would keep an auto-advancing clock busy.
     * It also sends the snapshot's apply notifications itself: Compose's global snapshot manager is
     * started once per JVM, and after earlier test classes its post to the main thread did not always
     * run, so the sign-in result, set from the sign-in thread, never recomposed the screen.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 90_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            // Runs pending main-looper work, such as results posted back, before the next frame is
            // stepped.
            shadowOf(Looper.getMainLooper()).idle()
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
        }
    }

    /**
     * Opens the server's database file directly with the shared key and reads every event through
     * the on-device backend, bypassing HTTP.
     */
    private fun serverEvents() = LocalStorageBackend(OhdStorage.open(serverFile.path, key)).queryEvents(EventFilter()).getOrThrow()

    private fun beat(bpm: Double) =
        EventInput(timestampMs = System.currentTimeMillis(), eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(bpm))))

    /** Opens the storage screen and signs in to the self-hosted option at the stand-in; the test plays the browser. */
    private fun signIn(scenario: ActivityScenario<MainActivity>) {
        // Replaces the activity's content with the settings screen alone; only the message
        // callback is wired, so toasts are recorded.
        scenario.onActivity { it.setContent { OhdConnectTheme { StorageSettingsScreen(PaddingValues(), {}, {}, { msg -> toasts += msg }) } } }
        compose.onNodeWithText("Self-hosted").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(url)
        // Automatic frames stop before the sign-in tap, so until() steps the clock from here on.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Sign in").performClick()
        lateinit var request: Intent
        // Loops until the activity has asked to start another activity for a result, and keeps
        // that intent as the sign-in request.
        until {
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            started?.also { request = it } != null
        }
        val authorize = URL(request.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the first response can be read and
        // handed to the app as the browser's result.
        authorize.instanceFollowRedirects = false
        val redirect = authorize.getHeaderField("Location")
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.parse(redirect))) }
        until { toasts.isNotEmpty() }
        // The dialog and its field are gone: performScrollTo's animated scroll needs the clock to run again.
        compose.mainClock.autoAdvance = true
    }

    @Test fun signsInToASelfHostedStorageAndWritesToTheServersStore() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            assertEquals(listOf("Signed in to Self-hosted."), toasts)
            StorageRepository.putEvent(beat(72.0)).getOrThrow()
            // The event lands in the server's store, and reading through the repository returns it
            // as well.
            assertEquals(listOf("heart.rate"), serverEvents().map { it.eventType })
            assertEquals(1, StorageRepository.queryEvents(EventFilter()).getOrThrow().size)
        }
    }

    @Test fun signingOutReturnsToTheOnDeviceStoreAndRevokesTheToken() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StorageRepository.putEvent(beat(61.0)).getOrThrow()
            signIn(scenario)
            // The token kept from sign-in, used at the end to check the server no longer accepts
            // it.
            val token = Auth.getSelfSessionToken(ApplicationProvider.getApplicationContext())
            // Reads now go to the remote store, which does not hold the event written on the
            // device beforehand.
            assertEquals(0, StorageRepository.queryEvents(EventFilter()).getOrThrow().size)
            compose.onNodeWithText("Sign out").performScrollTo().performClick()
            until { toasts.size == 2 }
            assertEquals(StorageOption.OnDevice, StorageRepository.activeMode())
            // Back on the device store, the event written before sign-in is still there with its
            // 61.0 reading.
            assertEquals(listOf(61.0), StorageRepository.queryEvents(EventFilter()).getOrThrow().map { (it.channels.single().scalar as OhdScalar.Real).v })
            val call = URL("$url/v1/whoami").openConnection() as HttpURLConnection
            call.requestMethod = "POST"
            call.setRequestProperty("Authorization", "Bearer $token")
            assertEquals(401, call.responseCode)
        }
    }

    @Test fun deletingRemoteDataRemovesTheServersEvents() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            signIn(scenario)
            // Two events written as one atomic batch, so the deletion toast should report exactly
            // 2.
            StorageRepository.putEvents(listOf(beat(70.0), beat(71.0)), atomic = true).getOrThrow()
            compose.onNodeWithText("Delete my remote data").performScrollTo().performClick()
            until { toasts.size == 2 }
            assertEquals("Deleted 2 events", toasts[1])
            assertEquals(0, serverEvents().size)
        }
    }

    @Test fun aWrongTokenIsRefusedAndAsksForANewSignIn() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        StorageRepository.init(ctx)
        // Sets up the self-hosted store without the screen: a saved URL, a session token saved
        // directly without any sign-in, then a switch.
        Auth.saveStorageUrl(ctx, StorageOption.SelfHosted.name, url)
        Auth.saveSelfSessionToken(ctx, "ohds_" + "00".repeat(32))
        StorageRepository.switchTo(StorageOption.SelfHosted, key).getOrThrow()
        val failure = StorageRepository.putEvent(beat(80.0)).exceptionOrNull()
        // The write fails with RemoteAuthException, the repository flags that a new sign-in is
        // needed, and the server keeps no event.
        assertTrue(failure.toString(), failure is RemoteAuthException)
        assertTrue(SessionState.reloginNeeded)
        assertEquals(0, serverEvents().size)
    }
}
