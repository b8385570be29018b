package com.velnomex.connect

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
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
    private val key = "0f".repeat(32)
    private val serverFile = File.createTempFile("server", ".db").also { it.delete() }
    private lateinit var server: Process
    private lateinit var url: String

    @Before fun start() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        server = ProcessBuilder("target/native/ohd_storage_server", "0", serverFile.path, key).start()
        url = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine().substringAfterLast(' ')
    }

    @After fun stop() {
        server.destroy()
        serverFile.delete()
    }

    private fun serverEvents() = LocalStorageBackend(OhdStorage.open(serverFile.path, key)).queryEvents(EventFilter()).getOrThrow()

    private fun beat(bpm: Double) =
        EventInput(timestampMs = System.currentTimeMillis(), eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(bpm))))

    @Test fun aWrongTokenIsRefusedAndAsksForANewSignIn() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        StorageRepository.init(ctx)
        Auth.saveStorageUrl(ctx, StorageOption.SelfHosted.name, url)
        Auth.saveSelfSessionToken(ctx, "ohds_" + "00".repeat(32))
        StorageRepository.switchTo(StorageOption.SelfHosted, key).getOrThrow()
        val failure = StorageRepository.putEvent(beat(80.0)).exceptionOrNull()
        assertTrue(failure.toString(), failure is RemoteAuthException)
        assertTrue(SessionState.reloginNeeded)
        assertEquals(0, serverEvents().size)
    }
}
