/*
 * Shows one paired device and lets the user edit its settings, sync it on demand or unpair it. A
 * load effect fills shared state holders on the IO dispatcher, and the UI reads those holders
 * through delegated properties. Each button copies the current plugin and session, does its store
 * or plugin work on the IO dispatcher, then switches to the main thread and hands the result to a
 * small helper that reports it and updates the holders. The sync-now and unpair paths need both a
 * plugin and a session to be loaded. Without them, sync does nothing and unpair only removes the
 * stored pairing.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.devices.CredentialKind
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.data.devices.DeviceRegistry
import com.velnomex.connect.data.devices.DeviceSessionStore
import com.velnomex.connect.data.devices.DeviceStatus
import com.velnomex.connect.data.devices.DeviceSyncScheduler
import com.velnomex.connect.data.devices.Session
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Device detail: top bar (session label, back), descriptor summary (name · transport),
 * current status (battery, sensor expiry, plugin items), plugin settings, then sync-now
 * and unpair (with confirm).
 */
@Composable
fun DeviceDetailScreen(
    pluginId: String,
    deviceId: String,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
    onUnpaired: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Captured once and passed into IO work, where the session store and scheduler calls need a
    // context.
    val ctx = LocalContext.current
    // Jobs launched from this scope are cancelled when the screen leaves composition, including a
    // sync or save still in flight.
    val scope = rememberCoroutineScope()

    // The holders are kept as MutableState objects, not only delegates, because the loader and the
    // helper functions receive the holders themselves and write into them.
    val pluginState = remember { mutableStateOf<DevicePlugin?>(null) }
    val sessionState = remember { mutableStateOf<Session?>(null) }
    val statusState = remember { mutableStateOf<DeviceStatus?>(DeviceStatus()) }
    val configState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val loadingState = remember { mutableStateOf(true) }
    val syncingState = remember { mutableStateOf(false) }
    // Acts as a reload counter: the load effect is keyed on its value.
    val refreshState = remember { mutableStateOf(0) }
    val plugin by pluginState
    val session by sessionState
    val status = statusState.value ?: DeviceStatus()
    var configValues by configState
    var loading by loadingState
    var syncing by syncingState
    val refresh by refreshState
    // Holds only UI state, so it is the one flag not shared with any helper.
    var confirmUnpair by remember { mutableStateOf(false) }

    // Reruns the whole load each time refresh changes, for example when the sync helper, which is
    // given refreshState, changes it.
    LaunchedEffect(refresh) {
        // The screen itself only ever sets loading to true; the loader is handed loadingState
        // along with the other holders.
        loading = true
        withContext(Dispatchers.IO) {
            deviceDetailLoader(ctx, pluginId, deviceId, sessionState, pluginState, statusState, configState, loadingState)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        // A missing or empty label falls back to the raw deviceId, so a session labelled "" shows
        // the id.
        OhdTopBar(
            title = session?.label?.takeIf { it.isNotEmpty() } ?: deviceId,
            onBack = onBack,
        )
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // While loading, the whole body, including the action buttons, is replaced by a
            // spinner, so no action can start before the data is there.
            if (loading) {
                Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = OhdColors.Red)
                }
            } else {
                // Status summary.
                plugin?.descriptor()?.let { d ->
                    Text("${d.name} · ${d.transport}", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody)
                }
                // Status rows.
                val rows = buildList<Pair<String, String>> {
                    // Battery is shown as a percentage, so a value of 80 becomes "80%".
                    status.battery?.let { add("Battery" to "$it%") }
                    // The expiry label is computed when the screen recomposes, not on a timer, so
                    // it only advances when something triggers a redraw.
                    status.expiresAtMs?.let { add("Sensor expires" to expiryLabel(it)) }
                    // Plugin-supplied items follow the fixed rows in the order the status lists
                    // them.
                    for (item in status.items) add(item.label to item.value)
                }
                // The STATUS header is skipped when there is no battery, no expiry and no items.
                if (rows.isNotEmpty()) {
                    OhdSectionHeader("STATUS")
                    rows.forEachIndexed { i, (label, value) ->
                        OhdListItem(primary = label, trailing = value)
                        // Dividers go only between rows, so three rows get two dividers.
                        if (i < rows.lastIndex) OhdDivider()
                    }
                }
                // Settings — the active plugin's config schema.
                val configSchema = plugin?.descriptor()?.config.orEmpty()
                // Plugins with no config schema get no SETTINGS section and no save button.
                if (configSchema.isNotEmpty()) {
                    OhdSectionHeader("SETTINGS")
                    for (field in configSchema) {
                        Text(field.label, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
                        // A field with options is edited by tapping one choice. A field without
                        // options gets free text input.
                        if (field.options.isNotEmpty()) {
                            Row(
                                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                for (opt in field.options) {
                                    OhdButton(
                                        opt,
                                        {
                                            // Map plus replaces any earlier value for this key, so
                                            // only one option per field is kept.
                                            configValues = configValues + (field.key to opt)
                                        },
                                        variant = if (configValues[field.key] == opt) {
                                            OhdButtonVariant.Primary
                                        } else {
                                            OhdButtonVariant.Ghost
                                        },
                                    )
                                }
                            }
                        } else {
                            OhdInput(
                                value = configValues[field.key].orEmpty(),
                                onValueChange = { v -> configValues = configValues + (field.key to v) },
                                label = field.label,
                                keyboardType = if (field.kind == CredentialKind.Number) {
                                    KeyboardType.Number
                                } else {
                                    KeyboardType.Text
                                },
                            )
                        }
                    }
                    OhdButton(
                        "Save settings",
                        {
                            // Copied into a local value so the null check holds inside the
                            // coroutine. With no session loaded the button does nothing.
                            val s = session
                            if (s != null) {
                                scope.launch(Dispatchers.IO) {
                                    // Blank edits are dropped before merging, so they keep the
                                    // existing state value. State {a=1} with edits {a=" ", b=2}
                                    // becomes {a=1, b=2}.
                                    val updated = s.copy(
                                        state = s.state +
                                            configValues.filterValues { it.isNotBlank() },
                                    )
                                    // The store write runs on IO. Only then is the updated session
                                    // passed to the main-thread helper.
                                    DeviceSessionStore.put(ctx, updated)
                                    withContext(Dispatchers.Main) { deviceDetailSaveConfig(updated, onToast, sessionState) }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = OhdButtonVariant.Ghost,
                    )
                }

                // Actions.
                Box(Modifier.height(8.dp))
                OhdButton(
                    if (syncing) "Syncing…" else "Sync now",
                    {
                        // Both values are copied before launch so the coroutine uses the values
                        // from the moment of the tap.
                        val p = plugin
                        val s = session
                        if (p != null && s != null) {
                            // Set before launching so the button disables right away (enabled =
                            // !syncing), which blocks a second tap during the sync.
                            syncing = true
                            scope.launch(Dispatchers.IO) {
                                // Any failure in resume, sync, ingest or store write yields -1,
                                // which reports the sync as failed.
                                val n = runCatching {
                                    // Sync runs against the resumed session, not the stored one.
                                    val resumed = p.resume(s)
                                    val readings = p.sync(resumed)
                                    if (readings.isNotEmpty()) {
                                        // check throws when ingest stores nothing. runCatching
                                        // catches it, so n becomes -1 and the cursor is not
                                        // advanced.
                                        check(DeviceRegistry.ingest(pluginId, readings) > 0) { "Readings not stored" }
                                        // Written only when readings exist, which also keeps maxOf
                                        // from throwing on an empty list. The cursor holds the
                                        // newest reading's timestampMs as a decimal string.
                                        DeviceSessionStore.put(
                                            ctx,
                                            resumed.copy(cursor = readings.maxOf { it.timestampMs }.toString()),
                                        )
                                    }
                                    // Zero when the device had nothing new, which is distinct from
                                    // -1 for failure.
                                    readings.size
                                }.getOrDefault(-1)
                                // The helper receives the count along with the syncing and refresh
                                // holders.
                                withContext(Dispatchers.Main) { deviceDetailSyncNow(onToast, n, syncingState, refreshState) }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    variant = OhdButtonVariant.Primary,
                    enabled = !syncing,
                )
                OhdButton(
                    "Unpair device",
                    { confirmUnpair = true },
                    modifier = Modifier.fillMaxWidth(),
                    variant = OhdButtonVariant.Destructive,
                )
            }
        }
    }

    // Drawn after the Column, so the dialog overlays the screen.
    if (confirmUnpair) {
        AlertDialog(
            onDismissRequest = { confirmUnpair = false },
            title = { Text("Unpair this device?") },
            text = {
                val label = session?.label?.takeIf { it.isNotEmpty() } ?: deviceId
                Text(
                    "This removes the pairing and stops syncing from $label. " +
                        "Already-imported readings stay on file.",
                    color = OhdColors.Ink,
                    fontSize = 13.sp,
                    fontFamily = OhdBody,
                )
            },
            confirmButton = {
                OhdButton(
                    "Unpair",
                    {
                        // The dialog is closed before the removal work starts.
                        confirmUnpair = false
                        val p = plugin
                        val s = session
                        scope.launch(Dispatchers.IO) {
                            // A disconnect failure is ignored, and the stored pairing is still
                            // removed, even when plugin or session never loaded.
                            if (p != null && s != null) runCatching { p.disconnect(s) }
                            DeviceSessionStore.remove(ctx, pluginId, deviceId)
                            // Runs after the removal so the scheduler sees the pairing set without
                            // this device.
                            DeviceSyncScheduler.applyPersistedPreference(ctx)
                            withContext(Dispatchers.Main) { deviceDetailUnpair(onToast, onUnpaired) }
                        }
                    },
                    variant = OhdButtonVariant.Destructive,
                )
            },
            dismissButton = {
                OhdButton("Cancel", { confirmUnpair = false }, variant = OhdButtonVariant.Ghost)
            },
            containerColor = OhdColors.Bg,
        )
    }
}

/** A "sensor expires" label ("in 6d" / "in 9h" / "in 12m" / "expired"). */
private fun expiryLabel(expiresAtMs: Long): String {
    // Negative or zero once the expiry time has passed.
    val deltaMs = expiresAtMs - System.currentTimeMillis()
    if (deltaMs <= 0) return "expired"
    // Integer division truncates. Thirty hours left gives 1 day ("in 1d"), ninety minutes gives
    // "in 1h", and fifty seconds gives "in 0m".
    val days = deltaMs / 86_400_000
    if (days >= 1) return "in ${days}d"
    val hours = deltaMs / 3_600_000
    if (hours >= 1) return "in ${hours}h"
    return "in ${deltaMs / 60_000}m"
}
