/*
 * Shows when Health Connect last synced, and starts either an incremental import or a backfill.
 * Both buttons launch a runner with the same states: busy flag, last result, last sync time and
 * message. The buttons stay disabled while the busy flag is set. The last result is listed as
 * per-type counts above zero, a deletion count and any errors.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.HealthConnectPrefs
import com.velnomex.connect.data.SyncResult
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** Health Connect: last sync, import (changes since the last one) and backfill, and what the last run read. */
@Composable
fun HealthConnectSettingsScreen(contentPadding: PaddingValues, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val syncing = remember { mutableStateOf(false) }
    val lastResult = remember { mutableStateOf<SyncResult?>(null) }
    // Read from HealthConnectPrefs once per entry into composition. Null shows as "Not synced
    // yet".
    val lastSyncMs = remember { mutableStateOf(HealthConnectPrefs.lastSyncMs(ctx)) }
    val snackbar = remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Health Connect", onBack = onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // DateFormat's default date-time instance formats in the device locale.
            Text(
                lastSyncMs.value?.let { "Last sync " + DateFormat.getDateTimeInstance().format(Date(it)) } ?: "Not synced yet",
                color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
            )
            // Import and backfill share the syncing flag, so this screen cannot start one while
            // the other runs.
            OhdButton(
                if (syncing.value) "Syncing…" else "Import now",
                { scope.launch { runHealthConnectImport(ctx, syncing, lastResult, lastSyncMs, snackbar) } },
                modifier = Modifier.fillMaxWidth(), enabled = !syncing.value,
            )
            OhdButton(
                "Backfill older history",
                { scope.launch { runHealthConnectBackfill(ctx, syncing, lastResult, lastSyncMs, snackbar) } },
                modifier = Modifier.fillMaxWidth(), variant = OhdButtonVariant.Ghost, enabled = !syncing.value,
            )
            lastResult.value?.let { r ->
                OhdSectionHeader(title = "LAST RUN · ${r.mode.name.uppercase()}")
                // Types read zero times are left out. Rows follow readByType's iteration order.
                r.readByType.filterValues { it > 0 }.forEach { (type, n) -> OhdListItem(primary = type, trailing = "$n") }
                // The deletions row appears only when at least one deletion was counted.
                if (r.deletions > 0) OhdListItem(primary = "Deleted in Health Connect", trailing = "${r.deletions}")
                // Each error string gets its own red line under the counts.
                r.errors.forEach { Text(it, color = OhdColors.Red, fontFamily = OhdBody, fontSize = 12.sp) }
            }
            // The Snackbar is drawn inline at the end of the scrolling column, not through a
            // SnackbarHost. It stays as long as the message is non-null.
            snackbar.value?.let { Snackbar { Text(it) } }
        }
    }
}
