/*
 * Runs a Health Connect sync with backfill on the IO dispatcher and writes the outcome into
 * Compose state owned by the caller, ending in one snackbar message.
 */
package com.velnomex.connect.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.HealthConnectPrefs
import com.velnomex.connect.data.SyncResult
import com.velnomex.connect.data.syncFromHealthConnect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Launches a backfill sync on the IO dispatcher, updates Settings state + snackbar. */
internal suspend fun runHealthConnectBackfill(
    context: Context,
    syncing: MutableState<Boolean>,
    lastResult: MutableState<SyncResult?>,
    lastSyncMs: MutableState<Long?>,
    snackbar: MutableState<String?>,
) {
    // Set before suspending so the UI can show progress while the IO work runs.
    syncing.value = true
    val outcome = runCatching {
        withContext(Dispatchers.IO) { syncFromHealthConnect(context, backfill = true) }
    }
    // runCatching holds any throw, so this reset runs on both outcomes.
    syncing.value = false
    outcome
        .onSuccess { result ->
            lastResult.value = result
            // Reads the stored last-sync time from HealthConnectPrefs rather than taking it from
            // the result.
            lastSyncMs.value = HealthConnectPrefs.lastSyncMs(context)
            snackbar.value = "Backfilled ${result.ingested} events from Health Connect"
        }
        .onFailure { t ->
            snackbar.value = "Sync failed: ${t.message ?: "(unknown)"}"
        }
}
