/*
 * Compose screen that adds a device in three stages, chosen from local state: a driver list
 * (installed drivers plus directory entries not yet installed), the scan results for the selected
 * driver, and a credential form for the chosen candidate. Which stage shows depends only on
 * whether drivers, selected and chosen are null. Drivers and the directory load once, off the main
 * thread, when the screen first composes. Picking a driver clears every later stage and starts
 * discovery. Submitting the form runs pairAndSync on an IO thread and reports success through
 * onPaired and then onPairedOpenDevice, or shows the failure in error.
 */
package com.velnomex.connect.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.velnomex.connect.data.devices.Candidate
import com.velnomex.connect.data.devices.CredentialKind
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add-a-device flow: pick an installed driver (or install one from the public
 * driver directory), scan for its devices, enter the driver's own pairing
 * credentials and pair. This screen only drives the generic [DevicePlugin]
 * contract.
 */
@Composable
fun DevicePairingScreen(
    onBack: () -> Unit,
    onPaired: (String) -> Unit,
    onOpenPlugins: () -> Unit,
    /** Called with the plugin and device ids once pairing succeeds. */
    onPairedOpenDevice: (pluginId: String, deviceId: String) -> Unit = { _, _ -> },
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // The context is captured by the IO loaders, by pairAndSync and by the install intent, so all
    // of them use the screen's current context.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Installed drivers plus the public driver directory. Null drivers = still
    // loading; a directory fetch failure leaves the directory empty.
    var drivers by remember { mutableStateOf<List<DevicePlugin>?>(null) }
    var directory by remember { mutableStateOf<List<DirEntry>>(emptyList()) }
    // Keyed on Unit, so it runs once for as long as the screen stays in composition. The two loads
    // run one after the other: drivers is set first, and the installed list can show while the
    // directory is still being fetched.
    LaunchedEffect(Unit) {
        drivers = withContext(Dispatchers.IO) { loadDevicePlugins(ctx) }
        directory = withContext(Dispatchers.IO) { fetchDirectorySafely() }
    }

    // Picking a driver → scan for its devices; picking a candidate → its
    // pairing-credential form; submitting → pair → onPairedOpenDevice.
    var selected by remember { mutableStateOf<DevicePlugin?>(null) }
    // Null means no scan has finished for the current driver, and an empty list means the scan
    // found nothing. Once busy is false, both cases show the same "No devices found" text.
    var candidates by remember { mutableStateOf<List<Candidate>?>(null) }
    var chosen by remember { mutableStateOf<Candidate?>(null) }
    // The MutableState holder is kept as well as the delegated creds, because pairAndSync receives
    // the holder itself rather than a map. Writes through creds go into this same state object.
    val credsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var creds by credsState
    // Shared by scanning and pairing. While it is true, step 1 shows the spinner and step 2's
    // button reads "Pairing…" and is disabled.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Used both for the first pick and for Rescan. It resets candidates, chosen, creds and error
    // before scanning, so a list or credentials left over from an earlier driver never show
    // against the new one.
    fun pickDriver(d: DevicePlugin) {
        selected = d; candidates = null; chosen = null; creds = emptyMap(); error = null
        scope.launch {
            busy = true
            // The discovery result replaces candidates wholesale. busy is set only inside the
            // coroutine, around this call.
            candidates = withContext(Dispatchers.IO) { discoverCandidates(d) }
            busy = false
        }
    }

    // The outer column applies the caller's contentPadding and background; only the inner column
    // below scrolls, so the top bar stays fixed.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        OhdTopBar(title = "Add a device", onBack = onBack)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shown above whichever stage is active. It is cleared by pickDriver and at the start
            // of each pairing attempt.
            error?.let {
                Text(it, color = OhdColors.Red, fontFamily = OhdBody, fontSize = 13.sp)
            }
            when {
                // Drivers still loading.
                drivers == null -> Loading()
                (selected != null && chosen == null) -> {
                    // ---- Step 1: scan for this driver's devices; pick one. ----
                    val plugin = selected!!
                    OhdSectionHeader(title = "SELECT ${plugin.descriptor().name.uppercase()}")
                    if (busy) {
                        Loading()
                    } else if (candidates.isNullOrEmpty()) {
                        Text(
                            "No devices found nearby. Make sure it's powered on and in range, then retry.",
                            color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
                        )
                    } else {
                        // Non-null: the null/empty case is handled just above.
                        val found = candidates!!
                        // Dividers go only between rows: with three candidates, i = 0 and 1 draw
                        // one and i = 2 (lastIndex) does not. Tapping a row seeds creds with every
                        // credential key of the selected driver mapped to "", which moves the
                        // screen to step 2.
                        found.forEachIndexed { i, c ->
                            OhdListItem(
                                primary = c.label,
                                secondary = c.address,
                                trailing = "›",
                                onClick = {
                                    chosen = c
                                    creds = selected!!.descriptor().credentials.associate { it.key to "" }
                                },
                            )
                            if (i < found.lastIndex) OhdDivider()
                        }
                    }
                    // Rescan calls pickDriver with the same driver, which clears error and starts
                    // a fresh scan.
                    OhdButton(
                        label = "Rescan",
                        onClick = { pickDriver(selected!!) },
                        modifier = Modifier.fillMaxWidth(),
                        variant = OhdButtonVariant.Ghost,
                    )
                }
                (selected != null && chosen != null) -> {
                    // ---- Step 2: the driver's own pairing credentials. ----
                    val device = chosen!!
                    val plugin = selected!!
                    // The descriptor's credential list drives both the input fields and the
                    // missing check below, so adding a field to a driver needs no change here.
                    val fields = plugin.descriptor().credentials
                    OhdSectionHeader(title = "PAIR ${device.label.uppercase()}")
                    fields.forEach { field ->
                        val value = creds[field.key].orEmpty()
                        OhdInput(
                            value = value,
                            onValueChange = { creds = creds + (field.key to it) },
                            label = if (field.required) "${field.label} *" else field.label,
                            keyboardType = when (field.kind) {
                                // Number and Pin fields get the numeric keyboard; every other kind
                                // uses the text keyboard.
                                CredentialKind.Number, CredentialKind.Pin -> KeyboardType.Number
                                else -> KeyboardType.Text
                            },
                        )
                    }
                    // A required field counts as missing when its value is blank, so whitespace
                    // alone also counts. Example: a required field labelled "Serial" left empty
                    // and an optional "PIN" give missing = [Serial], which produces the text
                    // "Enter the Serial to pair…" and disables Pair.
                    val missing = fields.filter { it.required && creds[it.key].orEmpty().isBlank() }
                    if (missing.isNotEmpty()) {
                        Text(
                            "Enter the ${missing.joinToString(", ") { it.label }} to pair — " +
                                "it's printed on the sensor / box (scan the GS1 DataMatrix or type it).",
                            color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 12.sp,
                        )
                    }
                    // Enabled only when nothing is in flight and no required field is blank. The
                    // null checks in onClick guard the lambda in case the state changes between
                    // composition and the tap.
                    OhdButton(
                        label = if (busy) "Pairing…" else "Pair",
                        onClick = {
                            // Nothing to pair until both a driver and a device are picked.
                            val d = selected ?: return@OhdButton
                            val dev = chosen ?: return@OhdButton
                            scope.launch {
                                // Clearing error here removes the previous attempt's message as
                                // soon as a new one starts.
                                busy = true; error = null
                                // pairAndSync runs off the main thread. runCatching turns any
                                // exception it throws into the onFailure branch instead of
                                // crashing the coroutine.
                                withContext(Dispatchers.IO) { runCatching { pairAndSync(d, dev, ctx, credsState).getOrThrow() } }
                                    .onSuccess { s ->
                                        busy = false
                                        // busy is cleared before the callbacks, so the screen is
                                        // not left showing "Pairing…" if it stays visible.
                                        onPaired(dev.label)
                                        // The ids come from the value returned by pairAndSync, not
                                        // from the candidate, so the device is opened under
                                        // whatever identity pairing produced.
                                        onPairedOpenDevice(s.pluginId, s.deviceId)
                                    }
                                    .onFailure { t ->
                                        busy = false
                                        // Exceptions without a message still surface, through the
                                        // fixed fallback text.
                                        error = t.message ?: "Pairing failed"
                                    }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        variant = OhdButtonVariant.Primary,
                        enabled = !busy && missing.isEmpty(),
                    )
                }
                else -> {
                    // ---- Step 0: installed drivers, then drivers available
                    // to install from the directory. ----
                    val installed = drivers.orEmpty()
                    // Installed drivers are matched to directory entries by descriptor id against
                    // entry id. Example: installed ids {a} and directory [a, b] give available =
                    // [b].
                    val installedIds = installed.map { it.descriptor().id }.toSet()
                    val available = directory.filter { it.id !in installedIds }
                    // When no drivers are installed, this header is skipped entirely rather than
                    // shown above an empty list.
                    if (installed.isNotEmpty()) {
                        OhdSectionHeader(title = "INSTALLED DRIVERS")
                        installed.forEachIndexed { i, d ->
                            val desc = d.descriptor()
                            OhdListItem(
                                primary = desc.name,
                                secondary = "${desc.transport} · " +
                                    desc.producesEventTypes.joinToString(", ").ifEmpty { "device" },
                                trailing = "›",
                                onClick = {
                                    pickDriver(d)
                                },
                            )
                            // Same between-rows divider rule as the candidate list.
                            if (i < installed.lastIndex) OhdDivider()
                        }
                    }
                    if (available.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        OhdSectionHeader(title = "AVAILABLE TO INSTALL")
                        // Verified entries get a check mark appended to their name. Tapping opens
                        // the install page; nothing is installed from inside this screen.
                        available.forEachIndexed { i, e ->
                            OhdListItem(
                                primary = e.name + if (e.verified) "  ✓" else "",
                                secondary = e.description,
                                trailing = "Install",
                                onClick = {
                                    val url = e.installUrl
                                    if (url.isNotBlank()) {
                                        // Open the driver's install page; once
                                        // installed it lists under INSTALLED
                                        // DRIVERS above.
                                        runCatching {
                                            // A blank URL does nothing. runCatching swallows any
                                            // failure to start the activity, for example when no
                                            // app handles the URL, so the tap then has no visible
                                            // effect.
                                            ctx.startActivity(
                                                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                            )
                                        }
                                    }
                                },
                            )
                            if (i < available.lastIndex) OhdDivider()
                        }
                        // Shown only when there is at least one directory entry to install.
                        Text(
                            "A driver installs as its own app (no icon) — once installed it " +
                                "appears above. You never open it.",
                            color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 12.sp,
                        )
                    }
                    // The honest empty state — live only when the phone has
                    // NO installed drivers AND the directory offers none.
                    if (installed.isEmpty() && available.isEmpty()) {
                        // Both lists must be empty, so a phone with no drivers still sees the
                        // directory section when the directory offers any.
                        Text(
                            "No device drivers installed or available yet.",
                            color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
                        )
                    }
                    // Always present in step 0, including in the empty state, so there is always a
                    // way to reach the plugin screen.
                    OhdButton(label = "Browse plugins", onClick = onOpenPlugins, modifier = Modifier.fillMaxWidth(), variant = OhdButtonVariant.Ghost)
                }
            }
        }
    }
}

// ---- helpers -----------------------

@Composable
private fun Loading() {
    // A fixed 80 dp full-width box that centres the spinner. It serves both the initial driver
    // load and the device scan.
    Box(Modifier.fillMaxWidth().height(80.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = OhdColors.Red)
    }
}
