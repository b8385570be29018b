/*
 * Shows an approve/reject prompt for a pending emergency relay request, over the lock screen. The
 * companion's open looks up the request detail on the relay, on the caller's thread, and launches
 * the activity only when the request's state is "waiting". It passes the responder, facility and
 * expiry as intent extras. onCreate reads those extras back and renders ApprovalScreen. Pressing a
 * button runs decide, which sends the verdict to the relay with the stored credential on the IO
 * dispatcher and then closes the screen. ApprovalScreen keeps its own once-a-second countdown to
 * the expiry time, and the countdown stops as soon as a button is pressed.
 */
package com.velnomex.connect.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.velnomex.connect.data.EmergencyRelayClient
import com.velnomex.connect.data.emergencyRelayBinding
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdConnectTheme
import com.velnomex.connect.ui.theme.ohdBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Emergency access approval screen, shown over the lock screen.
 *
 * Approve/Reject are sent to the emergency relay (`EmergencyRelayClient`), then the screen
 * finishes. Renders `ApprovalScreen` from the extras on the launching intent.
 */
class EmergencyApprovalActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Wake the screen over the keyguard (SDK 27+).
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    // A missing request-id extra becomes an empty string rather than null, so decide always
    // receives a non-null id.
    val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
    val responder = intent.getStringExtra(EXTRA_RESPONDER)
    val facility = intent.getStringExtra(EXTRA_FACILITY)
    // The default of 0 means no deadline: ApprovalScreen then hides the countdown line, and
    // secondsLeft returns 0.
    val expiresMs = intent.getLongExtra(EXTRA_EXPIRES_MS, 0L)

    // The lambda captures requestId once, so both buttons report on the same request that the
    // activity was launched for.
    setContent {
      OhdConnectTheme {
        ApprovalScreen(
          responder,
          facility,
          expiresMs,
          { approve -> decide(requestId, approve) },
        )
      }
    }
  }

  /**
   * The relay call runs off the main thread. When no relay binding is stored, the block returns
   * early and nothing is sent, but finish still runs, so the screen closes either way. A rejection
   * always carries the reason "declined".
   */
  private fun decide(requestId: String, approve: Boolean) {
    lifecycleScope.launch {
      withContext(Dispatchers.IO) {
        val binding = emergencyRelayBinding(applicationContext) ?: return@withContext
        if (approve) {
          EmergencyRelayClient.approve(binding.relayOrigin, requestId, binding.longLivedCredential)
        } else {
          EmergencyRelayClient.reject(binding.relayOrigin, requestId, binding.longLivedCredential, "declined")
        }
      }
      // This runs back on lifecycleScope's main dispatcher once the IO block is done. If the
      // activity is destroyed first, the coroutine is cancelled and the relay call may not
      // complete.
      finish()
    }
  }

  /**
   * These keys are the contract between open, which writes the extras, and onCreate, which reads
   * them; renaming one on only one side loses that value.
   */
  companion object {
    const val EXTRA_REQUEST_ID = "request_id"
    const val EXTRA_RESPONDER = "responder"
    const val EXTRA_FACILITY = "facility"
    const val EXTRA_EXPIRES_MS = "expires_ms"

    /**
     * Opens the prompt for the relay's request [requestId] (as the relay announces it to this
     * user), with the extras taken from its detail; false when the relay has no waiting request.
     * NOT on the main thread.
     */
    fun open(ctx: Context, requestId: String): Boolean {
      // Returns false in three cases without launching anything: there is no binding, the relay
      // returns no detail, or the detail is in any state other than "waiting".
      val binding = emergencyRelayBinding(ctx) ?: return false
      val detail = EmergencyRelayClient.fetchDetail(binding.relayOrigin, requestId) ?: return false
      if (detail.state != "waiting") return false
      // FLAG_ACTIVITY_NEW_TASK is required when ctx is not an Activity, such as a service or
      // application context.
      ctx.startActivity(
        Intent(ctx, EmergencyApprovalActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra(EXTRA_REQUEST_ID, detail.requestId)
          .putExtra(EXTRA_RESPONDER, detail.responderLabel)
          .putExtra(EXTRA_FACILITY, detail.facility)
          .putExtra(EXTRA_EXPIRES_MS, detail.expiresAtMs),
      )
      return true
    }
  }
}

/**
 * Full-screen approve/reject prompt for an emergency break-glass request,
 * with a countdown to the automatic decision when [expiresAtMs] is set.
 */
@Composable
private fun ApprovalScreen(
    responder: String?,
    facility: String?,
    expiresAtMs: Long,
    onDecide: (Boolean) -> Unit,
) {
    // remaining holds whole seconds left. acted is set by either button and ends the countdown
    // loop.
    var remaining by remember { mutableStateOf(secondsLeft(expiresAtMs)) }
    var acted by remember { mutableStateOf(false) }

    // Refresh the countdown once a second until it runs out or the user decides.
    LaunchedEffect(Unit) {
        // The condition is checked after each one-second delay, so a button press stops the loop
        // within a second. For example, an expiry 3.5 s ahead shows 3, then 2, 1 and 0, and then
        // the loop exits.
        while (remaining > 0 && !acted) {
            delay(1_000)
            remaining = secondsLeft(expiresAtMs)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "Emergency access request",
                color = OhdColors.Red,
                fontSize = 22.sp,
                fontWeight = FontWeight.W700,
                fontFamily = ohdBody,
                textAlign = TextAlign.Center,
            )
            Text(
                text = (responder ?: "A first responder") +
                    (facility?.let { "\n$it" } ?: ""),
                color = OhdColors.Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.W600,
                fontFamily = ohdBody,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "is requesting break-glass access to your emergency health info. " +
                    "Their identity has been verified.",
                color = OhdColors.Muted,
                fontSize = 14.sp,
                fontFamily = ohdBody,
                textAlign = TextAlign.Center,
            )
            // When there is a deadline, the text switches to "Deciding automatically…" once
            // remaining reaches 0. This screen only shows that text; it sends nothing to the relay
            // itself.
            if (expiresAtMs > 0) {
                Text(
                    text = if (remaining > 0) {
                        "Auto-decision in ${remaining}s (per your settings)"
                    } else {
                        "Deciding automatically…"
                    },
                    color = OhdColors.Muted,
                    fontSize = 13.sp,
                    fontFamily = ohdBody,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Setting acted before calling onDecide ensures the countdown loop sees it on its
                // next check.
                OhdButton(
                    label = "Reject",
                    onClick = { acted = true; onDecide(false) },
                    modifier = Modifier.weight(1f),
                    variant = OhdButtonVariant.Ghost,
                )
                OhdButton(
                    label = "Approve",
                    onClick = { acted = true; onDecide(true) },
                    modifier = Modifier.weight(1f),
                    variant = OhdButtonVariant.Primary,
                )
            }
        }
    }
}

/**
 * Integer division truncates toward zero, so an expiry 2,999 ms from now gives 2. A time already
 * past is clamped to 0, and a non-positive expiresAtMs returns 0 without reading the clock.
 */
private fun secondsLeft(expiresAtMs: Long): Int =
    if (expiresAtMs <= 0) 0
    else ((expiresAtMs - System.currentTimeMillis()) / 1_000).coerceAtLeast(0).toInt()
