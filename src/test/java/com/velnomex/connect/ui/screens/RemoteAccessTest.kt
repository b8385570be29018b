package com.velnomex.connect.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.CreateGrantInput
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.ShareResponders
import com.velnomex.connect.data.StorageRepository
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.relay.RelayStandIn

/** Remote access to a share: the share detail's switch registers it at the relay, whose grantees reach its responder. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RemoteAccessTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())

    private fun showing(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** A grantee's request through the relay: the status and the JSON answer. */
    private fun ask(url: String, token: String): Pair<Int, JSONObject> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
        // Below 400 the body is read from the input stream; otherwise from the error stream, and
        // the test fails if there is none.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream ?: error("HTTP ${c.responseCode}")
        // HttpURLConnection keeps the response once read, so calling responseCode again does not
        // resend the request.
        return c.responseCode to JSONObject(stream.bufferedReader().readText())
    }

    @Test fun remoteAccessRegistersTheShareAndTheRelayReachesItsResponder() {
        val relay = RelayStandIn().start()
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                val now = System.currentTimeMillis()
                StorageRepository.putEvent(EventInput(timestampMs = now, eventType = "heart.rate", channels = listOf(EventChannelInput("value", OhdScalar.Real(61.0))))).getOrThrow()
                StorageRepository.putEvent(EventInput(timestampMs = now, eventType = "body.weight", channels = listOf(EventChannelInput("value", OhdScalar.Real(70.0))))).getOrThrow()
                // The grant lists only heart.rate, which is why the body.weight event is missing
                // from the answer below.
                val grant = StorageRepository.createGrant(
                    CreateGrantInput("Dr. Ada", "user", null, "always", "allow", null, listOf("heart.rate"), emptyList(), emptyList(), emptyList()),
                ).getOrThrow()
                compose.onNodeWithText("Shares").performScrollTo().performClick()
                showing("Dr. Ada")
                compose.onNodeWithText("Dr. Ada").performClick()
                showing("Remote access")
                // The relay's origin goes into the only editable field before the switch is turned
                // on.
                compose.onNode(hasSetTextAction()).performTextReplacement(relay.origin)
                compose.onNode(isToggleable()).performClick()
                showing("Through ${relay.origin}")

                // Exactly one share is registered at the relay; its id forms the rendezvous path.
                val (id, share) = relay.shares.entries.single()
                assertEquals(grant.grantUlid, share.grantUlid)
                // The credential the relay holds equals the long-lived credential bound locally
                // for the grant.
                assertEquals(share.credential, ShareResponders.binding(ApplicationProvider.getApplicationContext(), grant.grantUlid)!!.longLivedCredential)
                val (status, answer) = ask("${relay.origin}/v1/rendezvous/$id", grant.token)
                assertEquals(200, status)
                val events = answer.getJSONArray("events")
                assertEquals(1, events.length())
                assertEquals("heart.rate", events.getJSONObject(0).getString("event_type"))
                // A token other than the grant's is refused with 403.
                assertEquals(403, ask("${relay.origin}/v1/rendezvous/$id", "ohdg_wrong").first)

                compose.onNode(isToggleable()).performClick()
                // With remote access off, the relay host field shows again.
                showing("Relay host")
                // Turning the switch off removed the grant's responder binding.
                assertNull(ShareResponders.binding(ApplicationProvider.getApplicationContext(), grant.grantUlid))
            }
        } finally {
            relay.stop()
        }
    }
}
