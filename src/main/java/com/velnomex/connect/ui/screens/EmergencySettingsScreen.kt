/*
 * Renders the emergency settings screen and keeps one EmergencyConfig state as the only source
 * that the controls read and write. On first composition it loads the stored config and the
 * emergency profile on the IO dispatcher. The profile only feeds read-only previews and the test
 * alert. Every control edit goes through update, which swaps in the new config, reconciles the
 * Bluetooth beacon (asking for the runtime permission when needed), then persists the JSON and
 * syncs the emergency grant on a one-at-a-time IO lane. The reset dialog bypasses update and
 * rewrites storage with a default config, while the helpers below supply the rows, the window
 * pickers, the test alert and the profile JSON parsing.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.EmergencyApprovalPolicy
import com.velnomex.connect.data.EmergencyBeaconController
import com.velnomex.connect.data.EmergencyBreakGlass
import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.EmergencyTrust
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.NotificationCenter
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.syncEmergencyGrant
import com.velnomex.connect.ui.theme.OhdConnectTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * Sensor log window choices in minutes, strictly ascending, 17 entries. LogWindowSlider maps
 * slider positions to indices in this array, and logWindowLabel renders each value: 360 shows as
 * "6 h", 4_320 as "3 d", 129_600 as "3 mo" and 525_600 as "1 y". Adding or reordering entries
 * changes which value each slider position stores. The list must stay ascending for the
 * first-at-or-above lookup in LogWindowSlider to pick the right index.
 */
private val LOG_WINDOW_STEPS_MIN = longArrayOf(
    5, 10, 15, 30, 60, 120, 360, 720, 1_440, 2_880, 4_320, 10_080, 20_160, 43_200, 129_600, 259_200, 525_600
)

/**
 * Emergency settings screen, split into six panes:
 *
 *   1. Setup & feature toggle — master on/off.
 *   2. Trusted authority roots — built-in roots + user-added PEMs.
 *   3. Discovery & beacons — Bluetooth beacon, NFC tap-to-share, QR handoff,
 *      local push notification, and a "discovery off" option.
 *   4. What responders may see — per-channel data-share toggles + recent
 *      log history window + recent sensor log window (5 min → 1y).
 *   5. Grant enforcement — patient approval modes + emergency access
 *      kill switch + break-glass modes.
 *   6. Proof of setup — Test alert button and Reset emergency settings.
 */
@Composable
fun EmergencySettingsScreen(
    contentPadding: PaddingValues,
    onToast: (String) -> Unit = {},
) {
    // The context is handed to the beacon controller, the permission check, config serialization,
    // the grant sync and the test alert, so each of them sees the hosting Activity's context.
    val context = LocalContext.current
    // Bound to this composition: the coroutines launched from it for beacon start, persistence,
    // reset and the test alert are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Load persisted config asynchronously.
    var cfg by remember { mutableStateOf(EmergencyConfig()) }
    LaunchedEffect(Unit) {
        // Until this returns, cfg holds a default EmergencyConfig, so the first frame shows
        // defaults. The assignment then recomposes every pane, and if featureEnabled or bleBeacon
        // differ from the defaults it re-runs the keyed beacon effect below against the loaded
        // values.
        cfg = withContext(Dispatchers.IO) { loadEmergencyConfig() }
    }

    // Read-only snapshot of recorded profile data, shown as previews in the data-share pane and
    // summarised by the test alert. It starts with empty lists and no blood type, so previews read
    // "None recorded" or "Not recorded" until the load completes.
    var profile by remember { mutableStateOf(EmergencyProfilePreview()) }
    LaunchedEffect(Unit) {
        // The query returns a Result, and getOrNull turns a failed query into null. The outer let
        // then skips the assignment and leaves the default preview in place. Parsing runs inside
        // the same IO block, so the JSON work also stays off the main thread.
        withContext(Dispatchers.IO) {
            StorageRepository.queryEmergencyProfileRaw().getOrNull()?.let { raw -> parseEmergencyProfile(raw) }
        }?.let { profile = it }
    }

    // BLE permission launcher. The system permission flow is async, so the
    // beacon is started inside the callback when granted.
    val beaconPermLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Runs only after the user grants the permission that reconcileBeacon asked for. A
            // denial starts nothing and leaves the stored bleBeacon flag as it is.
            scope.launch(Dispatchers.IO) { startEmergencyBeacon(context) }
        }
    }

    /**
     * Reconcile the live BLE beacon with the given config:
     *   - featureEnabled && bleBeacon && permission held → start
     *   - featureEnabled && bleBeacon && permission missing → request the
     *     permission. The callback above starts the beacon if granted.
     *   - otherwise → stop.
     */
    val reconcileBeacon: (EmergencyConfig) -> Unit = remember(context, scope, beaconPermLauncher) {
        { config ->
            if (config.featureEnabled && config.bleBeacon) {
                // With the permission held, the beacon starts on IO at once. When the same change
                // also flipped featureEnabled or bleBeacon, the keyed effect below calls
                // startEmergencyBeacon as well.
                if (EmergencyBeaconController.hasPermission(context)) {
                    scope.launch(Dispatchers.IO) { startEmergencyBeacon(context) }
                } else {
                    // requiredPermission may return null. In that case no permission dialog is
                    // shown and nothing is started here.
                    EmergencyBeaconController.requiredPermission()?.let { beaconPermLauncher.launch(it) }
                }
            } else {
                // Any config with the feature off or the beacon toggle off reaches this branch.
                // Every update that leaves either flag false therefore calls stop again, including
                // edits to unrelated fields such as a data-share channel.
                EmergencyBeaconController.stop()
            }
        }
    }

    // Every settings change goes through here: the new value is applied to screen state first,
    // then the beacon is reconciled against it, then it is persisted on the IO dispatcher (and the
    // emergency grant synced to it), one change at a time in the order made, so the last one
    // stored is the one shown. The JSON is built from next rather than re-reading cfg, so the
    // write matches the state that was just reconciled. Because cfg is a delegated state, the
    // remembered lambda still reads the current value even though it is created once.
    val persisting = remember { Dispatchers.IO.limitedParallelism(1) }
    // Callers pass a transform, not a finished config, so each edit is derived from the current
    // cfg. For example, update { it.copy(nfcTap = true) } keeps every other field as it is on
    // screen. The lambda is rebuilt only when the beacon reconciler, the scope or the context
    // change.
    val update: ((EmergencyConfig) -> EmergencyConfig) -> Unit = remember(reconcileBeacon, scope, context) {
        { transform ->
            val next = transform(cfg)
            cfg = next
            reconcileBeacon(next)
            scope.launch(persisting) {
                StorageRepository.putEmergencyConfig(next.toJson(context).toString())
                // The grant sync runs after the write in the same job. A sync therefore never
                // starts before the config it reflects has been stored.
                syncEmergencyGrant(context, next)
            }
        }
    }

    // On first compose and whenever the master flag or the beacon toggle
    // flips, bring the beacon in line with what's persisted.
    LaunchedEffect(cfg.featureEnabled, cfg.bleBeacon) {
        // Captures cfg once so both checks read the same snapshot. This effect only ever starts
        // the beacon. Stopping is left to reconcileBeacon and the reset dialog. It never asks for
        // the permission either, so after a load without it the beacon stays off until an edit
        // runs reconcileBeacon.
        val current = cfg
        if (current.featureEnabled && current.bleBeacon &&
            EmergencyBeaconController.hasPermission(context)
        ) {
            // A change of either key cancels this coroutine and starts a new one with the new
            // values.
            withContext(Dispatchers.IO) { startEmergencyBeacon(context) }
        }
    }

    // Dialog visibility and the add-root draft fields live only in this composition. They are not
    // part of EmergencyConfig and are never persisted.
    var showResetDialog by remember { mutableStateOf(false) }
    var showAddRoot by remember { mutableStateOf(false) }
    var newRootName by remember { mutableStateOf("") }
    var newRootPem by remember { mutableStateOf("") }

    // Derived from the master flag on every recomposition. Panes 3 to 5 and the Test alert button
    // grey out with it, while the master switch, the roots pane and the reset button stay usable.
    val disabled = !cfg.featureEnabled

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Section(
                title = "Why this matters",
                sub = "This is the OHD spelling of what NFC keys used to do — concentrate your medical bundle in one secure, sensor-backed card that responders fetch with separate approval, instead of putting all your meds and allergies on a dog tag duplicated across wallets and purses.",
            ) {
                // Never disabled, since it is the only control that clears disabled. Turning it on
                // while Bluetooth beacon, NFC and QR are all off also sets bleBeacon:
                // {enabled=false, ble=false, nfc=false, qr=false} becomes {enabled=true,
                // ble=true}, and update then starts the beacon or asks for the permission. Turning
                // it off keeps bleBeacon as stored, and reconcileBeacon stops the beacon.
                ToggleRow(
                    title = "Emergency feature enabled",
                    sub = "Master switch. When off, hides and removes its own Bluetooth beacon.",
                    checked = cfg.featureEnabled,
                    onChange = { v ->
                        update { c ->
                            c.copy(
                                featureEnabled = v,
                                // If they enable mid-setup, default the beacon
                                // toggle on so they don't end up authorising
                                // with no discovery path.
                                bleBeacon = if (v && !c.bleBeacon && !c.nfcTap && !c.qrHandoff) true else c.bleBeacon,
                            )
                        }
                    },
                )
                Text(
                    text = "When enabled, advertises a discovery hint (rotating tag derived from your OHDC token) over Bluetooth Low Energy. Gives emergency responders the contact they need to ask your relay for your emergency bundle. Does not leak ongoing identity.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }

            // Shown only while the feature is off, just above the panes that the flag greys out.
            if (disabled) {
                Text(
                    text = "Enable feature to unlock these settings.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }

            // ────────────────────── Pane 2 ──────────────────────
            Section(title = "Trusted authority roots") {
                // Built-in roots are pinned; they're listed alongside
                // user-added roots.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                ) {
                    Text("Trusted roots", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        text = "Roots that responders' certificate chains can terminate at. Pinned built-ins are kept current with app updates. User-added roots accept any clinic / hospital / EMS service you've explicitly approved.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )

                    // The list is rebuilt on each recomposition from the user roots stored in cfg.
                    // Each entry's pinned flag picks its trailing control: a static "always on"
                    // label for pinned entries, a Remove button for the rest.
                    val allRoots = EmergencyTrust.ohdProjectRooted(context, cfg.trustRoots)

                    allRoots.forEach { root ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Text(root.label, style = MaterialTheme.typography.bodyMedium)
                                    if (root.pinned) {
                                        Surface(
                                            color = MaterialTheme.colorScheme.secondaryContainer,
                                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                                            shape = MaterialTheme.shapes.extraSmall,
                                        ) {
                                            Text(
                                                text = "pinned",
                                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                                                style = MaterialTheme.typography.labelSmall,
                                            )
                                        }
                                    }
                                }
                                // Computed from the PEM text on each recomposition. The same call
                                // produces the fingerprint shown in the add dialog, so both places
                                // print matching values for the same PEM.
                                Text(
                                    text = EmergencyTrust.fingerprint(root.pem),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                            if (root.pinned) {
                                // Pinned built-ins get a non-interactive "always on" pill
                                // instead of a remove button.
                                Text(
                                    text = "always on",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier.padding(horizontal = 8.dp),
                                )
                            } else {
                                // Removal filters the stored user roots by id, so every stored
                                // entry with this root's id is dropped. The edit goes through
                                // update like any other, so it is persisted and synced. The master
                                // flag does not gate it.
                                TextButton(onClick = {
                                    update { c -> c.copy(trustRoots = c.trustRoots.filter { it.id != root.id }) }
                                }) {
                                    Text("Remove", color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // Opens the add-root dialog drawn at the end of this composable. The draft
                    // fields are empty when it opens because both of the dialog's close paths
                    // clear them.
                    OutlinedButton(onClick = { showAddRoot = true }) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                        Text("Paste custom root certificate", style = MaterialTheme.typography.labelMedium)
                    }

                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = androidx.compose.material.icons.Icons.Filled.CloudUpload,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.padding(start = 6.dp))
                        Text(
                            text = "Cloud backup of cert list ships with Mode A (cross-sync).",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // ────────────────────── Pane 3 ──────────────────────
            Section(
                title = "Discovery & beacons",
                sub = "how a responder learns *that* you have an emergency bundle to fetch. Each channel is independently optional; turn off any you don't want.",
                disabled = disabled,
            ) {
                // Bluetooth beacon
                ToggleRow(
                    title = "Bluetooth beacon",
                    sub = "Connect Android exposes a persisted beacon toggle from the v0.1 build onward; iOS background/lock-screen variants are Trail-only or scaffolded.",
                    preview = previewLine(
                        listOf(
                            "Continuous BLE discovery from this phone is deployment-gated.",
                            "Responder still needs a deliberate read/break-glass action before grants are issued.",
                        ),
                    ),
                    checked = cfg.bleBeacon,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(bleBeacon = v) } },
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // NFC tap-to-share
                ToggleRow(
                    title = "NFC tap-to-share",
                    sub = "Tap your phone against another OHD device to pass an emergency token over NFC. Useful where BLE/QR aren't available.",
                    preview = "Persists this preference. Native receive-side NFC handoff still needs the React Native NFC bridge in aa417c9.",
                    checked = cfg.nfcTap,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(nfcTap = v) } },
                )

                // Each toggle in this pane changes only its own flag. Turning NFC or QR on or off
                // does not touch bleBeacon or discoveryOff, although reconcileBeacon still runs on
                // every one of these edits.
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // QR handoff
                ToggleRow(
                    title = "QR handoff",
                    sub = "Generate a one-shot emergency-flow QR you can show on your phone or print on a wallet card. Aimed at responders who prefer the camera flow.",
                    preview = "Persists this preference. The printable Care QR share kit is still a Care/mobile follow-up; Connect mini-QR generation is partially shipped elsewhere in Settings.",
                    checked = cfg.qrHandoff,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(qrHandoff = v) } },
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Notification spike
                ToggleRow(
                    title = "Local notification spike",
                    sub = "Fire a high-priority local notification near in-flight emergency accesses so you can intervene. Doesn't enable remote push — purely on this device.",
                    preview = previewLine(
                        listOf(
                            "Lock-screen alert appears at moment of access-request",
                            "Sound + vibrate (override Do-Not-Disturb if you allow)",
                            "Caption includes responder identity + reason",
                        ),
                    ),
                    checked = cfg.localNotificationSpike,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(localNotificationSpike = v) } },
                )

                // The two radios below are exclusive views of the single discoveryOff flag, not of
                // the toggles above. Selecting "off" leaves the Bluetooth, NFC, QR and
                // notification flags as stored, and selecting "enabled" does not turn any of them
                // on.
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Discovery off
                RadioRow(
                    selected = !cfg.discoveryOff,
                    title = "Discovery enabled (any of the above)",
                    sub = "At least one channel above is on. Responders can find you.",
                    disabled = disabled,
                    onSelect = { update { it.copy(discoveryOff = false) } },
                )
                RadioRow(
                    selected = cfg.discoveryOff,
                    title = "Discovery off — only explicit QR / code handoff",
                    sub = "All discovery channels off. Responders only get your bundle if you've handed them an emergency QR or one-shot code in person.",
                    disabled = disabled,
                    onSelect = { update { it.copy(discoveryOff = true) } },
                )

                // Warning rail when everything is off.
                if (cfg.discoveryOff) {
                    // The warning appears whenever discoveryOff is true, even while the feature
                    // itself is disabled.
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            imageVector = androidx.compose.material.icons.Icons.Filled.Error,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.error,
                        )
                        Column(verticalArrangement = Arrangement.Top) {
                            Text(
                                text = "No autonomous discovery \u2014 emergency feature is effectively silent.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                text = "The default Recovery Key is meant to be a card in a wallet responders can read, not a tiny NFC token responders must hunt for. If you really want silent-feature mode, hand it out in person.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }

            // ────────────────────── Pane 4 ──────────────────────
            Section(
                title = "What responders may see",
                sub = "Scope of the data-share when an emergency grant fires. Channels off here are not shared. Currently-recorded values are shown live.",
                disabled = disabled,
            ) {
                // Short alias for the per-channel share flags. Each toggle below rewrites one
                // field of channels through a nested copy, so the other channel flags keep their
                // values.
                val ch = cfg.channels
                ToggleRow(
                    title = "Allergies",
                    sub = "List of known allergies (name + severity).",
                    preview = previewLine(profile.allergies),
                    checked = ch.allergies,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(channels = it.channels.copy(allergies = v)) } },
                )
                // Blood type is a single nullable string, not a list. Its empty case is therefore
                // written out here instead of going through previewLine.
                ToggleRow(
                    title = "Blood type",
                    sub = "Blood group and Rh factor.",
                    preview = profile.bloodType ?: "Not recorded",
                    checked = ch.bloodType,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(channels = it.channels.copy(bloodType = v)) } },
                )
                ToggleRow(
                    title = "Medications",
                    sub = "Current medication list (name + dose).",
                    preview = previewLine(profile.medications),
                    checked = ch.medications,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(channels = it.channels.copy(medications = v)) } },
                )
                ToggleRow(
                    title = "Advance directives",
                    sub = "Stored document references and summary metadata — document bodies are fetched on demand once a grant is in place.",
                    preview = previewLine(profile.directives),
                    checked = ch.advanceDirectives,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(channels = it.channels.copy(advanceDirectives = v)) } },
                )
                ToggleRow(
                    title = "Active diagnoses",
                    sub = "Open symptom episodes and clinical condition entries.",
                    preview = previewLine(profile.conditions),
                    checked = ch.diagnoses,
                    disabled = disabled,
                    onChange = { v -> update { it.copy(channels = it.channels.copy(diagnoses = v)) } },
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Recent log history window — uses the persisted scalar
                // exposed on [EmergencyConfig]. 0 = none, 3 = last 3h, etc.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Recent log history", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            text = "Window of the log included in any access. Use sparingly: lab values and recent doses tend to be more useful than full history.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Zero reads as "none". Any other stored value is printed as hours, including
                    // values that the buttons below do not offer.
                    Text(
                        text = if (cfg.historyWindowHours == 0) "none" else "last ${cfg.historyWindowHours}h",
                        color = if (disabled) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(4.dp))
                // From this screen, only the four buttons in HistoryWindowRow can set this value.
                HistoryWindowRow(
                    current = cfg.historyWindowHours,
                    disabled = disabled,
                    onSelect = { v -> update { it.copy(historyWindowHours = v) } },
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Recent log (sensors) window — discrete steps from 5 min → 1 y.
                val sensorsOn = ch.glucose ||
                    ch.heartRate ||
                    ch.bloodPressure ||
                    ch.spo2 ||
                    ch.temperature
                // The switch shows on when any one of the five sensor channels is on, for example
                // heart rate alone. Switching it off then clears all five, and switching it on
                // sets all five. A mixed state can be displayed here but never produced here.
                ToggleRow(
                    title = "Recent sensor readings",
                    sub = "Heart rate, glucose, SpO₂, blood pressure, and body temperature snapshots from the most recent window.",
                    preview = "Turn this on to choose the sensor window responders can see.",
                    checked = sensorsOn,
                    disabled = disabled,
                    onChange = { v ->
                        update { c ->
                            // Flipping the parent toggle drives all five
                            // sensor channels together.
                            c.copy(
                                channels = c.channels.copy(
                                    glucose = v,
                                    heartRate = v,
                                    bloodPressure = v,
                                    spo2 = v,
                                    temperature = v,
                                )
                            )
                        }
                    },
                )
                // The window picker appears only while some sensor channel is shared and the
                // feature is on. The disabled argument passed to the slider is therefore always
                // false whenever the slider is drawn.
                if (sensorsOn && !disabled) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        modifier = Modifier.fillMaxWidth().padding(start = 4.dp),
                    ) {
                        // Label for the stored minutes, e.g. 720 shows as "12 h" and 10_080 as "1
                        // wk".
                        Text(
                            text = logWindowLabel(cfg.logWindowMinutes),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        LogWindowSlider(
                            current = cfg.logWindowMinutes,
                            disabled = disabled,
                            onSelect = { v -> update { it.copy(logWindowMinutes = v) } },
                        )
                    }
                }
            }

            // ────────────────────── Pane 5 ──────────────────────
            Section(
                title = "Grant enforcement",
                sub = "How OHD decides whether to actually grant the emergency-grant token after a responder requests access. This is the core security control.",
                disabled = disabled,
            ) {
                Text(
                    text = "When a responder requests access",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
                Spacer(Modifier.height(4.dp))

                // The sub text quotes the stored timeout, so it changes as the seconds field below
                // is edited.
                RadioRow(
                    selected = cfg.approvalPolicy == EmergencyApprovalPolicy.AutoAfterN,
                    title = "Auto-grant after N seconds without response",
                    sub = "Self-hosted MVP default is ${cfg.autoGrantAfterSeconds}s. Visible notification fires immediately so you see responder activity.",
                    disabled = disabled,
                    onSelect = { update { it.copy(approvalPolicy = EmergencyApprovalPolicy.AutoAfterN) } },
                )
                if (cfg.approvalPolicy == EmergencyApprovalPolicy.AutoAfterN && !disabled) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 40.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("Seconds:", style = MaterialTheme.typography.labelSmall)
                        // The field's text is cfg.autoGrantAfterSeconds itself, so rejected input
                        // snaps back to the stored number. Non-digits are stripped first, so "12a"
                        // becomes 12. Empty text, zero, and numbers beyond Int range (which make
                        // toIntOrNull return null) are ignored, so the field cannot be left empty.
                        // Each accepted keystroke is a separate persisted update.
                        OutlinedTextField(
                            value = cfg.autoGrantAfterSeconds.toString(),
                            onValueChange = { raw ->
                                val v = raw.filter { it.isDigit() }.toIntOrNull()
                                if (v != null && v > 0) {
                                    update { it.copy(autoGrantAfterSeconds = v) }
                                }
                            },
                            singleLine = true,
                            modifier = Modifier.width(96.dp),
                        )
                    }
                }

                RadioRow(
                    selected = cfg.approvalPolicy == EmergencyApprovalPolicy.ExplicitApproval,
                    title = "Wait for explicit approval",
                    sub = "You must tap Approve / Reject in your phone for every emergency request. Nothing happens otherwise.",
                    disabled = disabled,
                    onSelect = {
                        update {
                            // Choosing explicit approval also forces break-glass to DisabledAll.
                            // The two auto-grant break-glass rows below are greyed out under this
                            // policy, so one of them is never left selected while it cannot be
                            // changed.
                            it.copy(
                                approvalPolicy = EmergencyApprovalPolicy.ExplicitApproval,
                                breakGlass = EmergencyBreakGlass.DisabledAll,
                            )
                        }
                    },
                )

                // Selecting this policy, like AutoAfterN, leaves breakGlass as it is.
                RadioRow(
                    selected = cfg.approvalPolicy == EmergencyApprovalPolicy.AutoForEmergencies,
                    title = "Auto-grant immediately for emergencies",
                    sub = "Auto-grant fires at request-time. You see a visible notification and the access record is auditable. Suitable when you trust the discovery channel and want zero-touch emergencies.",
                    disabled = disabled,
                    onSelect = { update { it.copy(approvalPolicy = EmergencyApprovalPolicy.AutoForEmergencies) } },
                )

                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

                // Kill-switch row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The shield is highlighted only when the kill switch is on and the feature is
                    // enabled. If either is off, it is drawn in the muted color.
                    Icon(
                        imageVector = androidx.compose.material.icons.Icons.Filled.Shield,
                        contentDescription = null,
                        tint = if (cfg.emergencyAccessEnabled && !disabled) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Emergency access enabled", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            text = "Master kill-switch. Off means emergency-grant tokens cannot be exercised, regardless of any of the above. Leave on unless you want to silently revoke.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // A plain Switch instead of ToggleRow, but it writes through update like every
                    // other control.
                    Switch(
                        checked = cfg.emergencyAccessEnabled,
                        enabled = !disabled,
                        onCheckedChange = { v -> update { it.copy(emergencyAccessEnabled = v) } },
                    )
                }

                Spacer(Modifier.height(4.dp))

                Text(
                    text = "Override (break glass)",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
                Spacer(Modifier.height(4.dp))

                // Selectable under any approval policy, unlike the two rows after it.
                RadioRow(
                    selected = cfg.breakGlass == EmergencyBreakGlass.DisabledAll,
                    title = "Disabled — never auto-grant on unresponsive timeout",
                    sub = "Pair with the explicit-approval policy: responders only get access via in-person QR / one-shot code handoff (paper Recovery Key, or face-to-face QR).",
                    disabled = disabled,
                    onSelect = {
                        update {
                            // Never auto-granting pairs with explicit approval, so the policy is kept.
                            it.copy(breakGlass = EmergencyBreakGlass.DisabledAll)
                        }
                    },
                )

                // Greyed out under explicit approval. If the policy is ExplicitApproval when this
                // runs, the copy moves it to AutoAfterN. Any other policy is kept, so
                // AutoForEmergencies stays as it is.
                RadioRow(
                    selected = cfg.breakGlass == EmergencyBreakGlass.UnresponsiveOnly,
                    title = "Auto-grant ONLY if patient phone is unresponsive",
                    sub = "Goes beyond the auto-grant-after-N timer: only fires when your phone has gone offline / unresponsive to background push for at least 30 seconds. Closest to \"traditional NFC tag if patient is knocked out\".",
                    disabled = disabled || cfg.approvalPolicy == EmergencyApprovalPolicy.ExplicitApproval,
                    onSelect = {
                        update {
                            it.copy(
                                breakGlass = EmergencyBreakGlass.UnresponsiveOnly,
                                approvalPolicy = if (it.approvalPolicy == EmergencyApprovalPolicy.ExplicitApproval) EmergencyApprovalPolicy.AutoAfterN else it.approvalPolicy,
                            )
                        }
                    },
                )

                // Same pattern as the row above, but an ExplicitApproval policy is replaced with
                // AutoForEmergencies instead.
                RadioRow(
                    selected = cfg.breakGlass == EmergencyBreakGlass.AlwaysAutoGrant,
                    title = "Always auto-grant for emergencies (no approval, no patient engagement)",
                    sub = "Behaves like a stored wallet emergency card: no approval and no patient engagement beyond having the device out of grant scope. Only use when the GP / patient explicitly trusts the discovery channel enough.",
                    disabled = disabled || cfg.approvalPolicy == EmergencyApprovalPolicy.ExplicitApproval,
                    onSelect = {
                        update {
                            it.copy(
                                breakGlass = EmergencyBreakGlass.AlwaysAutoGrant,
                                approvalPolicy = if (it.approvalPolicy == EmergencyApprovalPolicy.ExplicitApproval) EmergencyApprovalPolicy.AutoForEmergencies else it.approvalPolicy,
                            )
                        }
                    },
                )
            }

            // ────────────────────── Pane 6 ──────────────────────
            Section(title = "Proof of setup") {
                Text(
                    text = "Run a test alert to confirm notifications + grants fire end-to-end. Use this after first setup and after every meaningful change (new authority root, new beacon type, new data scope).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
                Spacer(Modifier.height(6.dp))
                // Enabled only while the feature is on. runTestEmergencyAlert receives cfg and
                // profile as they are when the coroutine starts, and reads nothing further from
                // screen state.
                Button(
                    onClick = {
                        scope.launch {
                            runTestEmergencyAlert(context, cfg, profile, onToast)
                        }
                    },
                    enabled = !disabled,
                ) {
                    Text("Test alert")
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                Text(
                    text = "Reset emergency settings",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
                Spacer(Modifier.height(6.dp))
                // Only opens the confirmation. Nothing changes until Reset in the dialog is
                // pressed, and the master flag does not gate this button.
                TextButton(onClick = { showResetDialog = true }) {
                    Icon(Icons.Filled.Delete, contentDescription = null)
                    Text(
                        "Remove emergency config from this profile",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // The footnote switches on the master flag only. It does not show whether a reset
                // has run.
                Text(
                    text = if (disabled)
                        "Persisted. QR / Recovery Key handoffs minted earlier still verify until you revoke from the Grants tab."
                    else
                        "Persisted. Revokes any in-flight emergency grants. Existing source records (history, sensors, etc.) are NOT deleted \u2014 only the grant + emergency-config row are removed.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(start = 4.dp),
                )
            }

            Spacer(Modifier.height(32.dp))
        }
    }

    // -----------------------------------------------------------------
    // Reset confirmation dialog
    // -----------------------------------------------------------------
    if (showResetDialog) {
        // Confirming replaces cfg directly instead of going through update, so neither
        // reconcileBeacon nor syncEmergencyGrant is called here. The screen shows defaults at
        // once, before storage is touched, and the beacon is stopped inside the IO job.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val reset = EmergencyConfig()
                    cfg = reset
                    scope.launch(Dispatchers.IO) {
                        // After these three steps, storage holds the same default config that the
                        // screen already shows.
                        StorageRepository.resetEmergencyConfig()
                        // The bundle was wiped, so stop advertising anything.
                        EmergencyBeaconController.stop()
                        // Re-apply the default config so the screen reflects
                        // what the backend now holds.
                        StorageRepository.putEmergencyConfig(reset.toJson(context).toString())
                    }
                    showResetDialog = false
                }) { Text("Reset") }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) { Text("Cancel") }
            },
            title = { Text("Reset emergency settings?") },
            text = {
                Text(
                    "Wipes the saved emergency config and revokes any in-flight emergency grants. Your emergency profile data (allergies, medications, etc.) is NOT deleted \u2014 only the discovery / approval scope. Use this if you want to start fresh or pass the device.",
                )
            },
        )
    }

    // -----------------------------------------------------------------
    // Add custom-root dialog
    // -----------------------------------------------------------------
    if (showAddRoot) {
        // Add root is enabled only when the label is not blank and looksLikeCert accepts the PEM.
        // On confirm, a new user root is appended through update with id "user_" plus the current
        // time in base 36 (1000 ms would give "user_rs"), the trimmed label and the trimmed PEM.
        // The draft is then cleared and the dialog closed. Dismiss and Cancel clear the draft the
        // same way.
        AlertDialog(
            onDismissRequest = {
                showAddRoot = false
                newRootName = ""
                newRootPem = ""
            },
            confirmButton = {
                TextButton(
                    enabled = newRootName.isNotBlank() && EmergencyTrust.looksLikeCert(newRootPem),
                    onClick = {
                        val generated = "user_${java.lang.Long.toString(System.currentTimeMillis(), 36)}"
                        update { c ->
                            c.copy(
                                trustRoots = c.trustRoots + EmergencyConfig.TrustRoot(
                                    generated,
                                    newRootName.trim(),
                                    "user-added",
                                    true,
                                    newRootPem.trim(),
                                ),
                            )
                        }
                        newRootName = ""
                        newRootPem = ""
                        showAddRoot = false
                    },
                ) { Text("Add root") }
            },
            dismissButton = {
                TextButton(onClick = { showAddRoot = false; newRootName = ""; newRootPem = "" }) {
                    Text("Cancel")
                }
            },
            title = { Text("Add custom trusted root") },
            text = {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        "Paste a root cert (PEM). Emergency requests are accepted only if their certificate chain terminates at a trusted root.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newRootName,
                        onValueChange = { newRootName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Label") },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newRootPem,
                        onValueChange = { newRootPem = it },
                        modifier = Modifier.fillMaxWidth().height(120.dp),
                        label = { Text("-----BEGIN CERTIFICATE-----\u2026") },
                    )
                    // Feedback appears once anything is typed. The same looksLikeCert check drives
                    // the Add root button, so the error text and a disabled button always appear
                    // together.
                    if (newRootPem.isNotBlank()) {
                        val ok = EmergencyTrust.looksLikeCert(newRootPem)
                        Text(
                            text = if (ok)
                                "Fingerprint: ${EmergencyTrust.fingerprint(newRootPem)}"
                            else
                                "Not a PEM certificate.",
                            color = if (ok) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            },
        )
    }
}

// =====================================================================
// Section helpers.
// =====================================================================

@Composable
private fun Section(
    title: String,
    sub: String? = null,
    disabled: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The disabled flag only mutes the title color. The content lambda is drawn as given, so each
    // child control must take its own disabled argument to be greyed out.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp, 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = if (disabled)
                    MaterialTheme.colorScheme.onSurfaceVariant
                else
                    MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            if (sub != null) {
                Text(
                    text = sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            content()
        }
    }
}

/**
 * The label column takes the remaining width and the switch sits on the right. The preview line is
 * tinted primary only while the row is both checked and enabled; otherwise it is muted. onChange
 * is wired straight to the Switch, which does not call it while disabled.
 */
@Composable
internal fun ToggleRow(
    title: String,
    sub: String? = null,
    checked: Boolean,
    disabled: Boolean = false,
    preview: String? = null,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (sub != null) {
                Text(
                    text = sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (preview != null) {
                Text(
                    text = preview,
                    color = if (checked && !disabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Switch(
            checked = checked,
            enabled = !disabled,
            onCheckedChange = onChange,
        )
    }
}

/**
 * Only the radio button carries the click. The title and sub text are not clickable, so selecting
 * an option needs a tap on the button itself.
 */
@Composable
internal fun RadioRow(
    selected: Boolean,
    title: String,
    sub: String? = null,
    disabled: Boolean = false,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        RadioButton(
            selected = selected,
            onClick = onSelect,
            enabled = !disabled,
        )
        Column(modifier = Modifier.weight(1f).padding(top = 12.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            if (sub != null) {
                Text(
                    text = sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

// =====================================================================
// Sub-controls: history window + log window slider.
// =====================================================================

@Composable
private fun HistoryWindowRow(
    current: Int,
    disabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // Offers exactly 0, 3, 12 and 24 hours as equal-width buttons, and the one equal to current
    // gets the primary-container colors. A stored value outside this set highlights none of them,
    // while the summary label above still prints it.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button's label is the raw number followed by "h", so 0 shows as "0h" here while the
        // summary text above shows "none".
        listOf(0, 3, 12, 24).forEach { n ->
            val isSelected = current == n
            val btnColors = if (isSelected) {
                ButtonDefaults.outlinedButtonColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            } else {
                ButtonDefaults.outlinedButtonColors()
            }
            OutlinedButton(
                onClick = { onSelect(n) },
                enabled = !disabled,
                modifier = Modifier.weight(1f),
                colors = btnColors,
            ) {
                Text("${n}h")
            }
        }
    }
}

/**
 * Picks the largest unit whose threshold the value reaches and divides with integer division, so
 * values between units round down. 90 gives "1 h", 2_880 gives "2 d", 20_160 gives "2 wk" and
 * 259_200 gives "6 mo". Anything at or above 525_600 prints "1 y", and anything below 60 prints as
 * minutes, including 0 or negative values.
 */
internal fun logWindowLabel(min: Long): String = when {
    min < 60 -> "$min min"
    min < 1_440 -> "${min / 60} h"
    min < 10_080 -> "${min / 1_440} d"
    min < 43_200 -> "${min / 10_080} wk"
    min < 525_600 -> "${min / 43_200} mo"
    else -> "1 y"
}

@Composable
internal fun LogWindowSlider(
    current: Long,
    disabled: Boolean,
    onSelect: (Long) -> Unit,
) {
    val steps = LOG_WINDOW_STEPS_MIN
    // The slider works on indices into the step table, not on minutes. The stored value maps to
    // the first step at or above it, so 45 shows at the 60 position (index 4). Anything above
    // 525_600 has no such step and falls back to the last index.
    val idx = steps.indexOfFirst { it >= current }.let { if (it < 0) steps.lastIndex else it }
    // steps counts the stops between the two ends, so size minus 2 yields 17 evenly spaced
    // positions, one per table entry. Each drag update rounds the float to the nearest index and
    // stores that entry's minutes. onSelect, and with it a persisted update, therefore fires
    // repeatedly during a drag.
    Slider(
        value = idx.toFloat(),
        enabled = !disabled,
        onValueChange = { f ->
            val snapped = f.roundToInt().coerceIn(0, steps.lastIndex)
            onSelect(steps[snapped])
        },
        valueRange = 0f..steps.lastIndex.toFloat(),
        steps = (steps.size - 2).coerceAtLeast(0),
    )
}

// =====================================================================
// Preview.
// =====================================================================

@Preview(showBackground = true)
@Composable
private fun EmergencySettingsScreenPreview() {
    OhdConnectTheme {
        // Renders with zero content padding and the default no-op onToast.
        EmergencySettingsScreen(contentPadding = PaddingValues(0.dp))
    }
}

/**
 * Display-only projection of the stored emergency profile, built by parseEmergencyProfile. The
 * lists hold ready-to-show strings such as an allergen name or "Aspirin 100 mg". bloodType stays
 * null when nothing usable was recorded.
 */
internal data class EmergencyProfilePreview(
    val bloodType: String? = null,
    val allergies: List<String> = emptyList(),
    val conditions: List<String> = emptyList(),
    val medications: List<String> = emptyList(),
    val directives: List<String> = emptyList(),
)

/**
 * Shared by the discovery-pane previews and the profile previews. An empty list reads "None
 * recorded"; otherwise the items are comma-joined in list order.
 */
private fun previewLine(items: List<String>): String =
    if (items.isEmpty()) "None recorded" else items.joinToString(", ")

// =====================================================================
// Test alert.
// =====================================================================

internal suspend fun runTestEmergencyAlert(
    ctx: android.content.Context,
    cfg: EmergencyConfig,
    profile: EmergencyProfilePreview,
    onToast: (String) -> Unit,
) {
    // Compose a short preview line + dispatch a local notification.
    val ch = cfg.channels
    /**
     * Lines are collected in a fixed order: profile channels first, then the five sensor channels.
     * A profile channel contributes only when it is shared and has recorded data. A sensor channel
     * contributes as soon as it is shared, whatever has been recorded.
     */
    val lines = buildList {
        if (ch.allergies && profile.allergies.isNotEmpty()) {
            add("Allergies: ${profile.allergies.joinToString(", ")}")
        }
        if (ch.bloodType && profile.bloodType != null) {
            add("Blood type ${profile.bloodType}")
        }
        if (ch.medications && profile.medications.isNotEmpty()) {
            add("Meds: ${profile.medications.joinToString(", ")}")
        }
        if (ch.advanceDirectives && profile.directives.isNotEmpty()) {
            add("Directives: ${profile.directives.joinToString(", ")}")
        }
        if (ch.diagnoses && profile.conditions.isNotEmpty()) {
            add("Diagnoses: ${profile.conditions.joinToString(", ")}")
        }
        if (ch.glucose) add("Glucose (recent readings)")
        if (ch.heartRate) add("Heart rate (recent readings)")
        if (ch.bloodPressure) add("Blood pressure (recent readings)")
        if (ch.spo2) add("SpO2 (recent readings)")
        if (ch.temperature) add("Temperature (recent readings)")
    }.take(6).ifEmpty { listOf("(nothing on record / no channels enabled)") }
    /**
     * Only the first six lines are kept. With every profile channel filled and all five sensors
     * shared, the ten candidates become the five profile lines plus Glucose. When no line
     * qualifies, the placeholder stands in, so the sentence is never empty.
     */
    val summary = "If a real responder approved now, they would see: ${lines.joinToString("; ")}."

    /**
     * The notification id and its timestamp each read the clock separately, so they can differ by
     * a millisecond. This append runs in the caller's coroutine context, unlike the event write
     * below, which moves to IO.
     */
    NotificationCenter.append(
        ctx,
        NotificationCenter.NotificationEntry(
            id = "emergency-test-${System.currentTimeMillis()}",
            at = System.currentTimeMillis(),
            groupLabel = "Emergency test \u2014 what would happen now",
            caption = summary,
            kind = "test",
            completed = null,
        ),
    )

    // Also record an `emergency.test_run` event.
    withContext(Dispatchers.IO) {
        // Records the rehearsal as an event with a single text channel. This function does not
        // check the feature flag itself; the button's enabled state does.
        StorageRepository.putEvent(
            EventInput(
                timestampMs = System.currentTimeMillis(),
                eventType = "emergency.test_run",
                channels = listOf(
                    EventChannelInput("kind", OhdScalar.Text("test")),
                ),
                notes = "Test alert via Emergency settings \u2014 local-only rehearsal",
            ),
        )
    }

    /**
     * Reached only after both the notification append and the event write return. An exception
     * from either one skips the toast.
     */
    onToast("Test alert fired. Check notifications + Recent Events.")
}

// =====================================================================
// Emergency profile parsing.
// =====================================================================

internal fun parseEmergencyProfile(raw: String): EmergencyProfilePreview {
    // JSONObject throws JSONException if raw is not a JSON object. Missing keys fall back to empty
    // values below instead of throwing.
    val j = JSONObject(raw)
    val bloodType = j.optJSONObject("blood_type")?.let { b ->
        val g = b.optString("group", "")
        val rh = b.optString("rh", "")
        // Only the exact strings "positive" and "negative" map to a sign, and the negative sign is
        // the Unicode minus, not a hyphen. {group: "O", rh: "negative"} gives "O−", and a group
        // with any other rh gives the group alone. An rh with no group gives just the sign, and
        // neither one gives null.
        val rhSign = when (rh) { "positive" -> "+"; "negative" -> "\u2212"; else -> "" }
        (g + rhSign).takeIf { it.isNotBlank() }
    }
    // Each list keeps the order of its JSON array. The helpers below skip entries that are not
    // objects or that lack the named field.
    return EmergencyProfilePreview(
        bloodType = bloodType,
        allergies = names(j.optJSONArray("allergies"), "allergen"),
        conditions = names(j.optJSONArray("conditions"), "name"),
        medications = medNames(j.optJSONArray("medications")),
        directives = names(j.optJSONArray("advance_directives"), "kind"),
    )
}

/**
 * Returns the non-blank value of key from each object element. For example, allergies [{allergen:
 * "Peanut"}, {allergen: ""}, 5] yields ["Peanut"]. A missing array yields an empty list.
 */
private fun names(arr: JSONArray?, key: String): List<String> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        arr.optJSONObject(i)?.optString(key, "")?.takeIf { it.isNotBlank() }
    }
}

/**
 * Each medication entry needs a non-blank name. The dose is appended only when dose_value can be
 * read as a number.
 */
private fun medNames(arr: JSONArray?): List<String> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val m = arr.optJSONObject(i) ?: return@mapNotNull null
        val n = m.optString("name", "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        // NaN marks a missing or non-numeric dose_value, and in that case the dose part is left
        // out entirely.
        val dose = m.optDouble("dose_value", Double.NaN)
        val unit = m.optString("dose_unit", "")
        val doseStr = if (dose.isNaN()) "" else {
            // Whole-number doses drop the decimal part: 500.0 becomes "500", while 2.5 stays
            // "2.5". A blank unit is filtered out, so a dose with no unit prints the number alone.
            val asInt = if (dose % 1.0 == 0.0) dose.toLong().toString() else dose.toString()
            listOf(asInt, unit).filter { it.isNotBlank() }.joinToString(" ")
        }
        // Name and dose are joined with a space. Name "Metformin", dose 500.0 and unit "mg" give
        // "Metformin 500 mg". A unit with no dose is not shown.
        listOf(n, doseStr).filter { it.isNotBlank() }.joinToString(" ")
    }
}
