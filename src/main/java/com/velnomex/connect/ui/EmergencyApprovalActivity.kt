package com.velnomex.connect.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.velnomex.connect.data.EmergencyRelayClient
import com.velnomex.connect.data.emergencyRelayBinding
import com.velnomex.connect.ui.theme.OhdConnectTheme
import kotlinx.coroutines.Dispatchers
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
    val requestId = intent.getStringExtra(EXTRA_REQUEST_ID).orEmpty()
    val responder = intent.getStringExtra(EXTRA_RESPONDER)
    val facility = intent.getStringExtra(EXTRA_FACILITY)
    val expiresMs = intent.getLongExtra(EXTRA_EXPIRES_MS, 0L)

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
      finish()
    }
  }

  companion object {
    const val EXTRA_REQUEST_ID = "request_id"
    const val EXTRA_RESPONDER = "responder"
    const val EXTRA_FACILITY = "facility"
    const val EXTRA_EXPIRES_MS = "expires_ms"
  }
}
