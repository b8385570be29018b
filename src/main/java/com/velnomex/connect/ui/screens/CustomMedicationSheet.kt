/*
 * Shows a bottom sheet where the user defines a medication: a name, a GTIN from a scanned code, a
 * dose, a per-capsule composition, scanned packages and a schedule string. All of it is held in
 * state remembered inside the composable. Scanner, schedule-builder and publish overlays each open
 * when their boolean flag is set, and they write their results back into that same state. Save
 * builds one JSON payload for start_medication_regimen on the IO dispatcher. Only when the reply
 * carries a non-blank regimen_id is each package then recorded against it. On the main thread it
 * then either shows a toast or calls onSaved, and it calls onDismiss in both cases.
 */
package com.velnomex.connect.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.Gs1
import com.velnomex.connect.data.Schedule
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.QrScanSheet
import com.velnomex.connect.ui.components.ScheduleBuilderSheet
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdMono
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * "Add a custom medication" bottom sheet.
 *
 * A product the user defines themselves (or scans the barcode for).
 * Each scanned physical package is recorded as its own package
 * (gtin · lot · serial · expiry).
 *
 * Writes go through the `start_medication_regimen` +
 * `record_medication_package` tools.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomMedicationSheet(
    initialName: String = "",
    initialGtin: String = "",
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // The save coroutine runs in this composition-bound scope. The context is captured here so the
    // main-thread block after saving can show toasts.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // The initial values only seed the state on first composition. The remember calls have no
    // keys, so later changes to initialName or initialGtin do not reset the fields.
    var name by remember { mutableStateOf(initialName) }
    var gtin by remember { mutableStateOf(initialGtin) }
    var dose by remember { mutableStateOf("") }        // dose per unit (e.g. 400)
    // Defaults to "mg". A blank unit means dose_unit is omitted on save.
    var doseUnit by remember { mutableStateOf("mg") }
    // Holds exactly what the schedule builder confirmed, and it is sent unchanged. An empty string
    // means no schedule is set.
    var schedule by remember { mutableStateOf("") }    // result of the schedule builder
    // Snapshot lists let adds, removes and index writes recompose the rows. Ingredient rows are
    // replaced via copy rather than mutated in place.
    val composition = remember { mutableStateListOf<Ingredient>() }
    val packages = remember { mutableStateListOf<PkgDraft>() }

    // The two scan flags open separate scanner sheets. The product scan only sets the GTIN, while
    // the package scan appends a package draft.
    var scanForName by remember { mutableStateOf(false) }   // scan the product/box code
    var scanForPkg by remember { mutableStateOf(false) }
    // Save is disabled while this is true, so a second tap cannot start another save in parallel.
    var saving by remember { mutableStateOf(false) }
    var showSchedule by remember { mutableStateOf(false) }
    var confirmPublish by remember { mutableStateOf(false) }

    // skipPartiallyExpanded opens the sheet fully expanded instead of stopping at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OhdColors.Bg,
        contentColor = OhdColors.Ink,
    ) {
        // Scrollable, because the composition and package lists can grow past the screen height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Custom medication",
                    modifier = Modifier.weight(1f),
                    color = OhdColors.Ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.W700,
                    fontFamily = OhdBody,
                )
                Chip("medication", bg = OhdColors.FormPurple.copy(alpha = 0.14f), fg = OhdColors.FormPurple)
                Chip("custom", bg = OhdColors.LineSoft, fg = OhdColors.Muted)
            }

            // Name + scan. Scanning the product code fills in the GTIN.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    OhdInput(
                        value = name,
                        onValueChange = { name = it },
                        placeholder = "Name (e.g. Omega-3 fish oil)",
                    )
                }
                OhdButton(
                    label = "Scan code",
                    onClick = { scanForName = true },
                    variant = OhdButtonVariant.Ghost,
                )
            }

            // This section appears only once a GTIN exists, either from initialGtin or from a
            // product scan.
            if (gtin.isNotBlank()) {
                OhdSectionHeader(title = "Product · from the code")
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "GTIN $gtin",
                        color = OhdColors.Ink,
                        fontSize = 12.sp,
                        fontFamily = OhdMono,
                        modifier = Modifier.weight(1f),
                    )
                    // The bell only opens the confirmation dialog. It is reachable only when a
                    // GTIN is present.
                    Icon(
                        OhdIcons.Bell,
                        contentDescription = "Publish",
                        tint = OhdColors.Red,
                        modifier = Modifier.size(18.dp).clickable { confirmPublish = true },
                    )
                }
                Text(
                    "Same barcode = same product — the GTIN identifies the definition.",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = OhdColors.Muted,
                    fontSize = 11.sp,
                    fontFamily = OhdBody,
                )
            }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) {
                    OhdInput(dose, { dose = it }, placeholder = "Dose", keyboardType = KeyboardType.Decimal)
                }
                Box(Modifier.weight(1f)) {
                    OhdInput(doseUnit, { doseUnit = it }, placeholder = "Unit")
                }
            }

            // Adds an empty Ingredient row. Rows whose name stays blank are dropped from the
            // payload at save time.
            OhdSectionHeader(title = "Composition · per 1 capsule", onAdd = { composition.add(Ingredient()) })
            // Edits write a copy back at index i. Removing index 0 of three rows shifts the other
            // two down to 0 and 1, and the next recomposition rebuilds the callbacks with those
            // new indexes.
            composition.forEachIndexed { i, ing ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1.4f)) { OhdInput(ing.name, { composition[i] = ing.copy(name = it) }, placeholder = "Substance") }
                    Box(Modifier.weight(0.7f)) { OhdInput(ing.amount, { composition[i] = ing.copy(amount = it) }, placeholder = "Amt", keyboardType = KeyboardType.Decimal) }
                    Box(Modifier.weight(0.6f)) { OhdInput(ing.unit, { composition[i] = ing.copy(unit = it) }, placeholder = "Unit") }
                    // Deletes this ingredient row from the list.
                    Icon(
                        Icons.Outlined.Close, contentDescription = "Remove",
                        tint = OhdColors.Muted,
                        modifier = Modifier.size(18.dp).clickable { composition.removeAt(i) },
                    )
                }
            }

            // Packages can only be added by scanning here; there is no manual entry form.
            OhdSectionHeader(title = "On hand · packages", action = "+ Scan", onAdd = { scanForPkg = true })
            // The label is "Lot <lot>" when a lot is known, otherwise "Package". The value joins
            // the non-blank count and expiry parts, so only an expiry of "2027-01" gives "exp
            // 2027-01". Tapping a row removes that package.
            packages.forEachIndexed { i, p ->
                OhdValueRow(
                    label = p.lot.takeIf { it.isNotBlank() }?.let { "Lot $it" } ?: "Package",
                    value = listOfNotNull(
                        p.count.takeIf { it.isNotBlank() }?.let { "$it capsules" },
                        p.expiry.takeIf { it.isNotBlank() }?.let { "exp $it" },
                    ).joinToString(" · "),
                    iconVec = OhdIcons.Pill,
                    iconBg = OhdColors.FormPurple,
                    onClick = { packages.removeAt(i) },
                )
            }

            // Opens the builder, which is seeded with the current schedule if one is set.
            OhdSectionHeader(title = "Recommended schedule", onAdd = { showSchedule = true })
            if (schedule.isNotBlank()) {
                // The label is the humanized first entry that Schedule.splitList returns. If the
                // split yields nothing, the whole schedule string is humanized instead.
                OhdValueRow(
                    label = Schedule.splitList(schedule).firstOrNull()?.let { humanizeSchedule(it) } ?: humanizeSchedule(schedule),
                    origin = "medication.regimen_started",
                    onClick = { showSchedule = true },
                )
            }

            OhdSectionHeader(title = "Preview")
            // The substance count includes rows with blank names, which save drops. With three
            // rows and one blank name, the preview says 3 while the payload gets 2. The hint is
            // null when the dose is blank; dose "400" with unit "mg" gives "400 mg".
            OhdValueRow(
                label = name.ifBlank { "Custom medication" },
                value = "custom · ${composition.size} substances",
                hint = listOfNotNull(dose.takeIf { it.isNotBlank() }?.let { "$it $doseUnit" })
                    .joinToString(" · ").ifBlank { null },
                origin = "medication.regimen_started",
            )

            // Actions
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OhdButton(label = "Cancel", onClick = onDismiss, variant = OhdButtonVariant.Ghost, modifier = Modifier.weight(1f))
                // The button is enabled only when the name is non-blank and no save is running.
                OhdButton(
                    label = "Save",
                    onClick = {
                        saving = true
                        scope.launch(Dispatchers.IO) {
                            // The name is trimmed, and on_hand is sent as true on every save.
                            val payload = JSONObject()
                                .put("name", name.trim())
                                .put("on_hand", true)
                            dose.toDoubleOrNull()?.let { payload.put("dose_value", it) }
                            if (doseUnit.isNotBlank()) payload.put("dose_unit", doseUnit.trim())
                            // The GTIN is sent as stored, without trimming.
                            if (gtin.isNotBlank()) payload.put("gtin", gtin)
                            // The same schedule string goes under both the schedule and frequency
                            // keys.
                            if (schedule.isNotBlank()) payload
                                .put("schedule", schedule)
                                .put("frequency", schedule)
                            // The composition goes with the regimen: one object per named substance.
                            payload.put("composition", JSONArray(composition.filter { it.name.isNotBlank() }.map { ing ->
                                JSONObject().put("name", ing.name.trim()).put("unit", ing.unit.trim())
                                    .also { o -> ing.amount.toDoubleOrNull()?.let { o.put("amount", it) } }
                            }))
                            // The call blocks on the IO dispatcher. Its Result is unwrapped with
                            // getOrNull, so a failure becomes null.
                            val res = StorageRepository.executeToolJson("start_medication_regimen", payload.toString())
                            // regimenId is null when the call fails or the reply is not valid
                            // JSON. It is "" when the reply lacks regimen_id. Both cases count as
                            // a failed save below.
                            val regimenId = res.getOrNull()?.let { runCatching { JSONObject(it).optString("regimen_id", "") }.getOrNull() }
                            // Packages are written only after the regimen exists, because each one
                            // references the regimen through regimen_id.
                            if (!regimenId.isNullOrBlank()) {
                                // Results of the package calls are ignored. A failing package
                                // neither stops the rest nor changes the outcome shown to the
                                // user.
                                for (p in packages) {
                                    val pkg = JSONObject().put("name", name.trim()).put("regimen_id", regimenId)
                                    if (p.gtin.isNotBlank()) pkg.put("gtin", p.gtin)
                                    if (p.expiry.isNotBlank()) pkg.put("expiry", p.expiry)
                                    if (p.lot.isNotBlank()) pkg.put("lot", p.lot)
                                    if (p.serial.isNotBlank()) pkg.put("serial", p.serial)
                                    // The count must parse as an integer, and then doses_total and
                                    // doses_left both start at that value. For example, "30" sets
                                    // both to 30.
                                    p.count.toIntOrNull()?.let { pkg.put("doses_total", it).put("doses_left", it) }
                                    StorageRepository.executeToolJson("record_medication_package", pkg.toString())
                                }
                            }
                            // Toasts and the caller's callbacks run back on the main thread.
                            withContext(Dispatchers.Main) {
                                if (regimenId.isNullOrBlank()) {
                                    Toast.makeText(context, "Couldn't save medication", Toast.LENGTH_SHORT).show()
                                } else {
                                    onSaved()
                                }
                                // Runs after both the success path and the failure path, so the
                                // sheet closes either way.
                                onDismiss()
                            }
                        }
                    },
                    variant = OhdButtonVariant.Primary,
                    modifier = Modifier.weight(1f),
                    enabled = name.isNotBlank() && !saving,
                )
            }
            // Adds bottom spacing below the action buttons.
            Box(modifier = Modifier.padding(8.dp))
        }
    }

    // The flag is cleared before parsing, so the scanner closes on any result. Only the GTIN is
    // taken. If the parse returns null or has no GTIN, the field keeps its previous value.
    if (scanForName) {
        QrScanSheet(
            title = "Scan the product code",
            hint = "Point at the box's barcode / DataMatrix.",
            onDismiss = { scanForName = false },
            onResult = { raw ->
                scanForName = false
                val gs = Gs1.parse(raw)
                gs?.gtin?.let { gtin = it }
            },
        )
    }
    // Each scan that parses appends one draft, and missing GS1 fields become empty strings. A raw
    // value that fails to parse adds nothing.
    if (scanForPkg) {
        QrScanSheet(
            title = "Scan the package",
            hint = "Point at the package DataMatrix.",
            onDismiss = { scanForPkg = false },
            onResult = { raw ->
                scanForPkg = false
                Gs1.parse(raw)?.let { gs ->
                    packages.add(PkgDraft(gtin = gs.gtin.orEmpty(), expiry = gs.expiry.orEmpty(), lot = gs.lot.orEmpty(), serial = gs.serial.orEmpty(), count = ""))
                }
            },
        )
    }
    // A blank schedule is passed to the builder as null. On confirm, the builder's string replaces
    // the current schedule and the builder closes.
    if (showSchedule) {
        ScheduleBuilderSheet(
            initial = schedule.takeIf { it.isNotBlank() },
            onDismiss = { showSchedule = false },
            onConfirm = { dsl -> schedule = dsl; showSchedule = false },
        )
    }
    // Confirming only closes the dialog and shows a toast; nothing is sent anywhere.
    if (confirmPublish) {
        AlertDialog(
            onDismissRequest = { confirmPublish = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmPublish = false
                    Toast.makeText(context, "Publishing lands with the product database", Toast.LENGTH_SHORT).show()
                }) { Text("Publish to public database") }
            },
            dismissButton = {
                TextButton(onClick = { confirmPublish = false }) { Text("Cancel") }
            },
            title = { Text("Publish this product?") },
            text = {
                Text(
                    "It will enter the public database as unverified — others could resolve this code. You can unpublish later.",
                    fontFamily = OhdBody,
                )
            },
        )
    }
}

/**
 * Draws a pill-shaped label. The 999.dp corner radius is clamped to half the height, which gives
 * fully rounded ends.
 */
@Composable
private fun Chip(text: String, bg: Color, fg: Color) {
    Box(
        modifier = Modifier.background(bg, RoundedCornerShape(999.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
    }
}
