/*
 * Runs a Health Connect sync without the backfill flag on the IO dispatcher and stores the result,
 * timestamp and a snackbar message in caller-owned state.
 */
package com.velnomex.connect.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.HealthConnectPrefs
import com.velnomex.connect.data.SyncResult
import com.velnomex.connect.data.syncFromHealthConnect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a Health Connect sync on the IO dispatcher, updates Settings state + snackbar. */
internal suspend fun runHealthConnectImport(
    context: Context,
    syncing: MutableState<Boolean>,
    lastResult: MutableState<SyncResult?>,
    lastSyncMs: MutableState<Long?>,
    snackbar: MutableState<String?>,
) {
    // Raised before the suspending call so the screen sees a sync in progress.
    syncing.value = true
    val outcome = runCatching {
        withContext(Dispatchers.IO) { syncFromHealthConnect(context) }
    }
    // Cleared before branching, because runCatching returns a failure instead of throwing.
    syncing.value = false
    outcome
        .onSuccess { result ->
            lastResult.value = result
            // Reads the last-sync time from preferences, not from the result.
            lastSyncMs.value = HealthConnectPrefs.lastSyncMs(context)
            snackbar.value = "Imported ${result.ingested} events from Health Connect"
        }
        .onFailure { t ->
            snackbar.value = "Sync failed: ${t.message ?: "(unknown)"}"
        }
}
