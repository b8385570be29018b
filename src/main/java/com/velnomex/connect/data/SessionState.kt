package com.velnomex.connect.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Process-wide session-state observable. Set when a remote call fails with a
 * [RemoteAuthException]; observers react to [reloginNeeded].
 *
 * Implemented as a Compose `mutableStateOf` global so Compose readers pick up
 * the change without per-screen plumbing.
 */
object SessionState {
    var reloginNeeded: Boolean by mutableStateOf(false)
        /**
         * Only reportFailure and clear can change the flag, so readers observe it but never set
         * it.
         */
        private set

    /** Inspect a thrown [Throwable] and trip [reloginNeeded] if it is an auth failure. */
    fun reportFailure(error: Throwable) {
        // Other failures leave the flag as it is. Once tripped, it stays true until clear runs.
        if (error is com.velnomex.connect.data.RemoteAuthException) {
            reloginNeeded = true
        }
    }

    /** Reset to neutral. */
    fun clear() {
        reloginNeeded = false
    }
}
