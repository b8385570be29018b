/*
 * Renders one medication regimen as a Compose screen and runs the writes that change it. A refresh
 * counter keys a LaunchedEffect that runs loadMedDetail on the IO dispatcher. loadMedDetail reads
 * the active regimens, the case timeline, the packages and recent dose events from
 * StorageRepository, then derives a supply banner through supplyBanner, dosesPerDay and rateLabel.
 * Each action goes to a private helper that launches on IO, calls repository tools, and switches
 * to Main to show a toast. Package and dose writes then bump the counter to reload, while regimen
 * edits and removal navigate back. Schedule parts are stored as one string or a JSON array, using
 * Schedule.splitList and joinScheduleList.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.Gs1
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.Schedule
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.asDoseTaken
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.QrScanSheet
import com.velnomex.connect.ui.components.ScheduleBuilderSheet
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Detail screen for one medication regimen: the prescription, the packages on
 * hand, a derived supply banner, recent doses, and actions to log a dose, edit
 * the prescription or remove the medication.
 */
@Composable
fun MedicationDetailScreen(
    regimenId: String,
    onBack: () -> Unit,
    /** Not used by this screen. */
    onLogDose: (String) -> Unit,
    /** Padding applied around the whole screen. */
    contentPadding: PaddingValues = PaddingValues(0.dp),
    /** Called with the case id when the "Prescribed by …" row is tapped. */
    onOpenEncounter: (String) -> Unit = {},
) {
    // The scope belongs to the composition, so writes launched from it are cancelled if the screen
    // leaves composition before they finish.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The counter is only read as the LaunchedEffect key; each increment after a save reloads the
    // whole detail.
    var refresh by remember { mutableStateOf(0) }
    // Stays null until the first load finishes, and also stays null when loadMedDetail returns
    // null, so the loading text remains on screen in that case.
    var med by remember { mutableStateOf<MedDetail?>(null) }

    // ── Sheet state ───────────────────────────────────────────────────────
    var showRemoveConfirm by remember { mutableStateOf(false) }
    // The scan sheet and the add-package sheet are separate flags: a successful scan turns this
    // off and turns showPackageSheet on.
    var showScan by remember { mutableStateOf(false) }
    // Parsed GS1 data that pre-fills the add-package sheet; it is cleared before each new scan so
    // an old result cannot be reused.
    var scanned by remember { mutableStateOf<Gs1?>(null) }
    var showPackageSheet by remember { mutableStateOf(false) }
    // A non-null value opens the edit sheet for that package; it is also set from the prescription
    // sheet's manual-pack action.
    var editingPackage by remember { mutableStateOf<MedPackage?>(null) }
    var showEditMed by remember { mutableStateOf(false) }
    // Index into scheduleParts of the part being edited; null means the schedule builder is
    // closed.
    var editingWhenIndex by remember { mutableStateOf<Int?>(null) }
    var showTakeSheet by remember { mutableStateOf(false) }

    // Reload whenever a write bumps the refresh counter.
    LaunchedEffect(refresh) {
        // Each key change cancels a load still in flight and starts a new one, so the newest
        // refresh wins.
        med = withContext(Dispatchers.IO) { loadMedDetail(regimenId) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        // The title falls back to "Medication" until the detail has loaded.
        OhdTopBar(title = med?.name ?: "Medication", onBack = onBack)

        // The delegated state is copied into a local so it can be smart-cast to non-null below.
        val m = med
        if (m == null) {
            Text("Loading…", color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
                modifier = Modifier.padding(16.dp))
            // Returning early skips the scroll body and the footer, so no action can run before
            // the detail exists.
            return@Column
        }

        // weight(1f) gives the scroll area the leftover height, which keeps the footer actions
        // pinned below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // ── Prescription ─────────────────────────────────────────────
            OhdSectionHeader("Prescription", onAdd = { showEditMed = true }, action = "Edit")
            // For example, 500.0 and "mg" become "500 mg", a null value with "mg" gives "mg", and
            // both null give "—".
            OhdValueRow(
                label = "Dose",
                value = listOfNotNull(m.doseValue?.let { it.fmtDose() }, m.doseUnit)
                    .joinToString(" ").ifBlank { "—" },
                iconVec = OhdIcons.Pill, iconBg = OhdColors.FormPurple,
            )
            // The index is kept so the schedule sheet can replace exactly this part later.
            for ((i, p) in m.scheduleParts.withIndex()) {
                OhdValueRow(
                    label = humanizeSchedule(p), hint = scheduleKind(p),
                    origin = "medication.regimen_started",
                    onClick = { editingWhenIndex = i },
                )
            }
            if (m.prescribedBy != null) {
                // onClick is null when there is no case id; otherwise it opens the encounter for
                // that case.
                OhdValueRow(
                    label = "Prescribed by ${m.prescribedBy.who}",
                    hint = m.prescribedBy.detail,
                    onClick = m.caseId?.let { id -> { onOpenEncounter(id) } },
                    iconVec = OhdIcons.HeartPulse, iconBg = OhdColors.Red,
                )
            }

            // ── At hand — packages on record ─────────────────────────────
            OhdSectionHeader("At hand", onAdd = {
                scanned = null; showScan = true
            }, action = "+ Scan")
            if (m.packages.isEmpty()) {
                Text(
                    "Nothing recorded on hand.",
                    color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            } else {
                for (p in m.packages) {
                    // The value is shown only when the expiry is non-blank, as "expires" followed
                    // by the stored text.
                    OhdValueRow(
                        label = p.title(), hint = p.sub(),
                        value = p.expiry.takeIf { it.isNotBlank() }?.let { "expires $it" },
                        onEdit = { editingPackage = p },
                        iconVec = OhdIcons.Pharmacy, iconBg = OhdColors.FormPurple,
                    )
                }
            }

            // ── Supply banner ────────────────────────────────────────────
            m.supply?.let { supply ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .background(OhdColors.RedTint, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The text comes unchanged from supplyBanner, either a run-out estimate or an
                    // on-hand count.
                    Text(supply, color = OhdColors.RedDark, fontFamily = OhdBody, fontSize = 13.sp)
                }
            }

            // ── Recent doses ─────────────────────────────────────────────
            OhdSectionHeader("Recent")
            if (m.recent.isEmpty()) {
                Text(
                    "No doses logged yet.",
                    color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            } else {
                // Skipped doses show just "Skipped"; others show the joined text, for example "500
                // mg · taken".
                for (d in m.recent) {
                    OhdValueRow(
                        label = if (d.skipped) "Skipped" else d.doseText,
                        meta = d.whenText,
                        origin = "ohd.dose_taken",
                    )
                }
            }

            // Empty padded box that leaves space at the end of the scrolled content.
            Box(Modifier.padding(20.dp))
        }

        // ── Footer actions ───────────────────────────────────────────────
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reads the current state at click time instead of the m captured during
                // composition.
                fun openTake() {
                    val cur = med ?: return
                    if (cur.packages.size > 1) {
                        showTakeSheet = true                    // pack picker
                    } else {
                        // With zero or one pack the dose is logged at once, using the regimen's
                        // own dose and the first pack, or null when there is none.
                        logDose(scope, cur, regimenId, { refresh++ }, cur.doseValue, cur.doseUnit, cur.packages.firstOrNull())
                    }
                }
                // Both buttons call the same function, so they behave the same way.
                OhdButton("Log a dose", { openTake() },
                    modifier = Modifier.weight(1f), variant = OhdButtonVariant.Ghost)
                OhdButton("Take now", { openTake() },
                    modifier = Modifier.weight(1f), variant = OhdButtonVariant.Primary)
            }

            // ── Remove medication ────────────────────────────────────────
            Text(
                "Remove medication",
                fontFamily = OhdBody, fontSize = 13.sp, color = OhdColors.Muted,
                modifier = Modifier.fillMaxWidth()
                    .clickable { showRemoveConfirm = true }
                    .padding(vertical = 8.dp),
                textAlign = TextAlign.Center,
            )
        }
    }

    // ── Remove confirmation ──────────────────────────────────────────────
    if (showRemoveConfirm) {
        // Confirming closes the dialog before the discontinue runs; with no loaded detail
        // discontinueRegimen does nothing.
        AlertDialog(
            onDismissRequest = { showRemoveConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveConfirm = false
                        discontinueRegimen(scope, med, regimenId, ctx, onBack)
                    },
                ) { Text("Remove", color = OhdColors.Red, fontFamily = OhdBody) }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirm = false }) { Text("Cancel", fontFamily = OhdBody) }
            },
            title = { Text("Remove ${med?.name ?: "this medication"}?", fontFamily = OhdBody) },
            text = { Text("This ends the regimen. Logged doses are kept.", fontFamily = OhdBody) },
        )
    }

    // ── Scan flow (opens the package sheet pre-filled from GS1) ──────────
    if (showScan) {
        // Dismissing only hides the scanner; a result is parsed and then opens the add-package
        // sheet.
        QrScanSheet(
            title = "Scan the package",
            hint = "Point at the GS1 DataMatrix on the box — the small square barcode, usually near the lot/expiry.",
            onDismiss = { showScan = false },
            onResult = { raw ->
                showScan = false
                scanned = Gs1.parse(raw)
                showPackageSheet = true
            },
        )
    }

    // The add path passes no packageId and no status, so savePackage sends neither field.
    if (showPackageSheet) {
        AddPackageSheet(
            medName = med?.name ?: "Medication",
            scan = scanned,
            onDismiss = { showPackageSheet = false },
            onSave = { gtin, expiry, lot, serial, dosesTotal, dosesLeft ->
                savePackage(scope, med, regimenId, ctx,
                    { showPackageSheet = false; editingPackage = null }, { refresh++ },
                    gtin, expiry, lot, serial, dosesTotal, dosesLeft)
            },
        )
    }

    // Edit an existing pack — same sheet, pre-filled, saved by package_id.
    // Discard writes the pack again with status "discarded".
    editingPackage?.let { pkg ->
        AddPackageSheet(
            medName = med?.name ?: "Medication",
            scan = null,
            onDismiss = { editingPackage = null },
            onSave = { gtin, expiry, lot, serial, dosesTotal, dosesLeft ->
                savePackage(scope, med, regimenId, ctx,
                    { showPackageSheet = false; editingPackage = null }, { refresh++ },
                    gtin, expiry, lot, serial, dosesTotal, dosesLeft, packageId = pkg.packageId)
            },
            existing = pkg,
            onDelete = {
                savePackage(scope, med, regimenId, ctx,
                    { showPackageSheet = false; editingPackage = null }, { refresh++ },
                    pkg.gtin, pkg.expiry, pkg.lot, pkg.serial,
                    pkg.dosesTotal?.toString().orEmpty(), pkg.dosesLeft?.toString().orEmpty(),
                    packageId = pkg.packageId, status = "discarded")
            },
        )
    }

    // Edit the prescription: discontinues the current regimen and starts a
    // new one from the edited fields.
    if (showEditMed) {
        // While med is null, quick and on-hand start as true and the text fields start empty.
        AddMedicationSheet(
            initialQuick = med?.quick ?: true,
            initialName = med?.name ?: "",
            initialDose = med?.doseValue?.fmtDose().orEmpty(),
            initialUnit = med?.doseUnit.orEmpty(),
            initialSchedule = med?.schedule.orEmpty(),
            initialOnHand = med?.onHand ?: true,
            editing = true,
            initialPackages = med?.packages.orEmpty(),
            onClose = { showEditMed = false },
            onScan = { showEditMed = false; scanned = null; showScan = true },
            onAddPackManual = { p -> showEditMed = false; editingPackage = p },
            onRemove = {
                showEditMed = false
                discontinueRegimen(scope, med, regimenId, ctx, onBack)
            },
            onSubmit = { name, dose, unit, schedule, onHand, quick ->
                showEditMed = false
                saveEditedRegimen(scope, med, regimenId, ctx, onBack, name, dose, unit,
                    schedule, onHand, quick)
            },
        )
    }

    // Edit a single schedule part from the Times rows — same ScheduleBuilderSheet,
    // writes back by replacing just that part (other parts untouched).
    editingWhenIndex?.let { idx ->
        val loaded = med
        // Parts come from the snapshot loaded at composition time, not from a fresh read.
        val parts = loaded?.scheduleParts.orEmpty()
        ScheduleBuilderSheet(
            initial = parts.getOrNull(idx),
            onDismiss = { editingWhenIndex = null },
            onConfirm = { given ->
                editingWhenIndex = null
                loaded?.let { cur ->
                    val newParts = parts.toMutableList()
                    // The edited text may hold several parts, so one row can become several. For
                    // example, parts [A,B,C] with idx 1 and a result that splits to [X,Y] give
                    // [A,X,Y,C].
                    val replacement = Schedule.splitList(given)
                    // An index past the end, for example after the list shrank, appends instead of
                    // replacing.
                    if (idx < newParts.size) {
                        newParts.removeAt(idx); newParts.addAll(idx, replacement)
                    } else newParts.addAll(replacement)
                    // The whole regimen is rewritten with the other fields unchanged. The dose
                    // goes back through fmtDose because saveEditedRegimen parses it as text.
                    saveEditedRegimen(scope, med, regimenId, ctx, onBack, cur.name,
                        cur.doseValue?.fmtDose().orEmpty(), cur.doseUnit.orEmpty(),
                        joinScheduleList(newParts), cur.onHand, cur.quick)
                }
            },
        )
    }

    // ── Multi-pack take → tiny sheet to pick which pack ──────────────────
    if (showTakeSheet) {
        // The sheet returns the chosen value, unit and pack; logDose falls back to the regimen's
        // dose when the value or unit is null.
        TakeDoseSheet(
            medName = med?.name ?: "Medication",
            doseValue = med?.doseValue,
            doseUnit = med?.doseUnit,
            packages = med?.packages.orEmpty(),
            onDismiss = { showTakeSheet = false },
            onTake = { value, unit, pkg ->
                showTakeSheet = false
                logDose(scope, med, regimenId, { refresh++ }, value, unit, pkg)
            },
        )
    }
}

/** Persist a package via `record_medication_package`. Used for the add (null
 *  [packageId]) and update (set [packageId]) paths; [status] e.g. "discarded".
 *  Closes the package sheets first and refreshes the screen on success. */
private fun savePackage(
    scope: CoroutineScope,
    m: MedDetail?,
    regimenId: String,
    ctx: Context,
    closeSheets: () -> Unit,
    onSaved: () -> Unit,
    gtin: String,
    expiry: String,
    lot: String,
    serial: String,
    dosesTotal: String,
    dosesLeft: String,
    packageId: String? = null,
    status: String? = null,
) {
    // With no loaded detail nothing is written and the sheets stay open.
    if (m == null) return
    // The sheets close before the write starts, so a failed save leaves only the failure toast.
    closeSheets()
    scope.launch(Dispatchers.IO) {
        // The name and regimen_id are always sent; each optional field is added only when
        // non-blank.
        val input = JSONObject().put("name", m.name).put("regimen_id", regimenId)
        if (gtin.isNotBlank()) input.put("gtin", gtin)
        if (expiry.isNotBlank()) input.put("expiry", expiry)
        if (lot.isNotBlank()) input.put("lot", lot)
        if (serial.isNotBlank()) input.put("serial", serial)
        // Counts arrive as text: "30" is sent as 30, while blank or non-numeric text leaves the
        // key out.
        dosesTotal.toIntOrNull()?.let { input.put("doses_total", it) }
        dosesLeft.toIntOrNull()?.let { input.put("doses_left", it) }
        if (!packageId.isNullOrBlank()) input.put("package_id", packageId)
        if (!status.isNullOrBlank()) input.put("status", status)
        val result = StorageRepository.executeToolJson("record_medication_package", input.toString())
        // Toast and the state-changing callback run on the main thread.
        withContext(Dispatchers.Main) {
            result.onSuccess {
                // The status alone chooses the message, so any status other than "discarded" reads
                // as saved.
                Toast.makeText(ctx, if (status == "discarded") "Package discarded" else "Package saved",
                    Toast.LENGTH_SHORT).show()
                onSaved()
            }.onFailure {
                // On failure there is no refresh, so the screen keeps its last loaded data.
                Toast.makeText(ctx, "Couldn't save package", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** Log one dose for a regimen (with the user's confirmed [doseValue]/[unit] when
 *  given). Writes the dose_taken event; for a pack that tracks doses_left also
 *  decrements it via tool. Refreshes the screen so At-hand updates. */
private fun logDose(
    scope: CoroutineScope,
    med: MedDetail?,
    regimenId: String,
    onSaved: () -> Unit,
    doseValue: Double?,
    unit: String?,
    active: MedPackage?,
) {
    // With no loaded detail nothing is logged and no refresh happens.
    val m = med ?: return
    scope.launch(Dispatchers.IO) {
        // The dose event is written first; the pack is decremented only when it was stored.
        val logged = StorageRepository.putEventBatch(
            com.velnomex.connect.data.doseTakenEvents(
                name = m.name, regimenId = regimenId,
                doseValue = doseValue ?: m.doseValue,
                doseUnit = (unit ?: m.doseUnit)?.takeIf { it.isNotBlank() },
                status = "taken",
            ),
        ).getOrNull()?.none { it is PutEventOutcome.Error } == true
        // Decrement the pack's doses_left when it tracks a count.
        if (logged && active != null && active.dosesLeft != null) {
            // The whole package record is written again. The name falls back to the regimen name
            // when the pack's own is blank, and doses_left drops by one but never below 0, so 1
            // becomes 0 and 0 stays 0.
            val next = JSONObject()
                .put("name", if (active.name.isBlank()) m.name else active.name)
                .put("package_id", active.packageId)
                .put("regimen_id", regimenId)
                .put("doses_left", (active.dosesLeft - 1).coerceAtLeast(0))
            active.dosesTotal?.let { next.put("doses_total", it) }
            if (active.lot.isNotBlank()) next.put("lot", active.lot)
            if (active.expiry.isNotBlank()) next.put("expiry", active.expiry)
            if (active.serial.isNotBlank()) next.put("serial", active.serial)
            if (active.gtin.isNotBlank()) next.put("gtin", active.gtin)
            // Each decrement also sets the package status to "used".
            next.put("status", "used")
            // The result of the package write is not checked, so a failed decrement still
            // refreshes without a toast.
            StorageRepository.executeToolJson("record_medication_package", next.toString())
        }
        // The refresh runs even when a write failed.
        withContext(Dispatchers.Main) { onSaved() }
    }
}

/** End the current regimen and start a new one from the edited fields, then
 *  return to the list. */
private fun saveEditedRegimen(
    scope: CoroutineScope,
    med: MedDetail?,
    regimenId: String,
    ctx: Context,
    onBack: () -> Unit,
    name: String, dose: String, unit: String, schedule: String?,
    onHand: Boolean,
    quick: Boolean,
) {
    // With no loaded detail nothing is written and the screen does not navigate.
    val m = med ?: return
    scope.launch(Dispatchers.IO) {
        // Discontinue, then start a new regimen from the edited fields; a discontinue that fails
        // starts none.
        val ended = StorageRepository.executeToolJson(
            "discontinue_medication_regimen",
            JSONObject().put("regimen_id", regimenId).toString(),
        )
        // on_hand and quick are always sent; the remaining fields depend on the edited values.
        val input = JSONObject().put("name", name).put("on_hand", onHand).put("quick", quick)
        // Dose text such as "2.5" becomes 2.5; blank or non-numeric text leaves dose_value out.
        dose.toDoubleOrNull()?.let { input.put("dose_value", it) }
        if (unit.isNotBlank()) input.put("dose_unit", unit)
        // The same string is written under both schedule and frequency, and loadMedDetail reads
        // schedule first.
        if (!schedule.isNullOrBlank()) input.put("schedule", schedule).put("frequency", schedule)
        // The case id is carried over from the old regimen, so the prescribed-by row survives the
        // edit.
        m.caseId?.let { input.put("case_id", it) }
        // mapCatching starts the new regimen only after a successful discontinue; getOrThrow turns
        // a start failure into a failed result whose message appears in the toast.
        val started = ended.mapCatching { StorageRepository.executeToolJson("start_medication_regimen", input.toString()).getOrThrow() }
        // The navigation happens whatever the two tool calls returned; the toast tells which.
        withContext(Dispatchers.Main) {
            // The toast uses the edited name, not the old one.
            Toast.makeText(ctx, started.fold({ "Updated $name" }, { "Couldn't update $name: ${it.message}" }), Toast.LENGTH_SHORT).show()
            onBack()
        }
    }
}

/** Discontinue the current regimen → navigate back to the list (the regimen
 *  drops out of it). */
private fun discontinueRegimen(
    scope: CoroutineScope,
    m: MedDetail?,
    regimenId: String,
    ctx: Context,
    onBack: () -> Unit,
) {
    // With no loaded detail nothing happens. A discontinue that fails is toasted and the screen
    // stays.
    if (m == null) return
    scope.launch(Dispatchers.IO) {
        // The call only needs the regimen id; the loaded detail supplies the name for the toasts.
        val result = StorageRepository.executeToolJson(
            "discontinue_medication_regimen",
            JSONObject().put("regimen_id", regimenId).toString(),
        )
        withContext(Dispatchers.Main) {
            result.onSuccess {
                Toast.makeText(ctx, "Removed ${m.name}", Toast.LENGTH_SHORT).show()
                // Navigation back happens only on success.
                onBack()
            }.onFailure {
                Toast.makeText(ctx, "Couldn't remove ${m.name}: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

/** Read the regimen's facts (+ first-class case for "prescribed by"), its
 *  packages, and recent doses; derive the supply banner. */
internal fun loadMedDetail(regimenId: String): MedDetail? {
    // A failed list call means no detail, and the screen keeps showing the loading text.
    val regs = StorageRepository.executeToolJson("list_active_regimens", "{}")
        .getOrNull() ?: return null
    // The regimen is matched by exact regimen_id. A missing array gives an empty range, and a
    // parse error is caught, so both return null, as does a regimen that is no longer active.
    val reg = runCatching {
        val arr = JSONObject(regs).optJSONArray("regimens")
        (0 until (arr?.length() ?: 0)).map { arr!!.getJSONObject(it) }
            .firstOrNull { it.optString("regimen_id") == regimenId }
    }.getOrNull() ?: return null

    val name = reg.optString("name", "Medication")
    // When the key is present but not a number, optDouble yields NaN rather than null.
    val doseValue = if (reg.has("dose_value")) reg.optDouble("dose_value") else null
    val doseUnit = reg.optString("dose_unit", "").takeIf { it.isNotEmpty() }
    // schedule is preferred and frequency is the fallback; when both are missing the result is an
    // empty string.
    val fullSchedule = reg.optString("schedule", "").ifEmpty { reg.optString("frequency", "") }
    val scheduleParts = Schedule.splitList(fullSchedule)
    val caseId = reg.optString("case_id", "").takeIf { it.isNotEmpty() }

    // The practitioner name is looked up only for regimens linked to a case; any failure while
    // reading the timeline gives null.
    val prescribedBy: PrescribedBy? = if (caseId != null) {
        runCatching {
            val tl = StorageRepository.executeToolJson(
                "get_case_timeline", JSONObject().put("case_ulid", caseId).toString(),
            ).getOrNull()
            val events = tl?.let { JSONObject(it).optJSONArray("events") }
            var who: String? = null
            // Events are scanned in the order the timeline returns them.
            for (i in 0 until (events?.length() ?: 0)) {
                val e = events!!.getJSONObject(i)
                if (e.optString("event_type") == "clinical.visit") {
                    who = e.optJSONObject("channels")?.optString("practitioner_name", "")
                        ?.takeIf { it.isNotEmpty() }
                    // The loop stops at the first clinical.visit even when that event has no name,
                    // so later visits are never consulted.
                    break
                }
            }
            // The detail line is always "Visit".
            who?.let { PrescribedBy(it, "Visit") }
        }.getOrNull()
    } else null

    // Packages tied to this regimen.
    val packages = parseMedPackages(
        StorageRepository.executeToolJson(
            "list_medication_packages",
            JSONObject().put("regimen_id", regimenId).toString(),
        ).getOrNull(),
    )

    // Several parts become a Multi of each parsed part; a single part is parsed from the full
    // string.
    val schedule = if (scheduleParts.size > 1) Schedule.Multi(scheduleParts.map { Schedule.parse(it) })
                   else Schedule.parse(fullSchedule)
    val now = System.currentTimeMillis()
    // The banner is fixed at load time against the current clock and changes only on the next
    // reload.
    val supply = supplyBanner(packages, schedule, now)

    // Recent dose history — dose_taken events matched to this regimen by id or
    // name. First 6, newest first.
    val recent: List<RecentDose> = runCatching {
        (StorageRepository.queryEvents(
            EventFilter(eventTypesIn = listOf("ohd.dose_taken"), limit = 200L, visibility = EventVisibility.All),
        ).getOrNull() ?: emptyList())
            .map { it.asDoseTaken() }
            .filter { it.regimenId == regimenId || it.name.equals(name, ignoreCase = true) }
            .sortedByDescending { it.timestampMs }
            .take(6)
            .map { d ->
                RecentDose(
                    doseText = listOfNotNull(
                        d.doseValue?.fmtDose(), d.doseUnit,
                        if (d.skipped) "skipped" else "taken",
                    ).joinToString(" · "),
                    whenText = fmtDay(d.timestampMs),
                    skipped = d.skipped,
                )
            }
    }.getOrDefault(emptyList())

    // on_hand defaults to false here and quick defaults to true when the regimen omits them.
    return MedDetail(
        name = name, doseValue = doseValue, doseUnit = doseUnit,
        schedule = fullSchedule, scheduleParts = scheduleParts, prescribedBy = prescribedBy,
        caseId = caseId, onHand = reg.optBoolean("on_hand", false),
        quick = reg.optBoolean("quick", true),
        packages = packages, supply = supply, recent = recent,
    )
}

/** Doses-per-day implied by a [Schedule]; null when it can't be counted. */
fun dosesPerDay(sched: Schedule, now: Long): Double? = when (sched) {
    is Schedule.Interval -> if (sched.stepMs > 0) DAY_MS.toDouble() / sched.stepMs else null
    is Schedule.Anchor -> sched.times.size.takeIf { it > 0 }?.toDouble()
    is Schedule.Cron -> {             // count occurrences over the next 28 days
        // Cron rates are averaged over a 28-day window: occurrences are counted forward from now
        // until nextAfter returns null or passes the window end.
        val end = now + 28 * DAY_MS
        var cur = now; var n = 0
        while (true) {
            val nx = sched.nextAfter(cur) ?: break
            if (nx > end) break
            n++; cur = nx
        }
        // For example, 28 occurrences give 1.0 per day, 4 give about 0.143, and none gives null.
        if (n > 0) n.toDouble() / 28.0 else null
    }
    is Schedule.Multi -> sched.parts.mapNotNull { dosesPerDay(it, now) }.let { if (it.isNotEmpty()) it.sum() else null }
    else -> null
}

/** Human dose-frequency string from doses-per-day. */
fun rateLabel(perDay: Double): String = when {
    // At 0.85 per day or more the rate is rounded to a daily count, so 0.9 is "once daily" and 2.6
    // is "3× daily". Below that it becomes weekly: 0.5 × 7 = 3.5 rounds to "4× weekly", and a tiny
    // rate is clamped up to 1.
    perDay >= 0.85 -> { val n = Math.round(perDay).toInt().coerceAtLeast(1); if (n == 1) "once daily" else "$n× daily" }
    else -> { val pw = Math.round(7 * perDay).toInt().coerceAtLeast(1); if (pw == 1) "1× weekly" else "$pw× weekly" }
}

/**
 * The supply banner for [packages]: the run-out date and dose rate when the
 * schedule gives a rate, else the on-hand count with the earliest expiry.
 * Null when no doses are left.
 */
fun supplyBanner(packages: List<MedPackage>, schedule: Schedule, now: Long): String? {
    // Packs with no doses_left count as 0, so if no pack tracks a count the result is null.
    val totalLeft = packages.sumOf { it.dosesLeft ?: 0 }
    if (totalLeft <= 0) return null
    val perDay = dosesPerDay(schedule, now)
    if (perDay != null && perDay > 0) {
        // For example, 30 doses left at 2 per day gives 15.0 days.
        val daysLeft = totalLeft / perDay
        // The product is computed as a double and truncated to whole milliseconds.
        val runsOut = now + (DAY_MS * daysLeft).toLong()
        return "Runs out ~${runsOut.fmtShort()} at ${rateLabel(perDay)} — refill a week before"
    }
    // Expiries are compared as strings, which matches calendar order only for formats that put the
    // year first.
    val soonest = packages.mapNotNull { it.expiry.takeIf { e -> e.isNotBlank() } }.minOrNull()
    // Without a rate the result reads, for example, "12 doses on hand", with the earliest expiry
    // appended when any pack has one.
    return "$totalLeft doses on hand" + (soonest?.let { " · earliest expiry $it" }.orEmpty())
}

/**
 * 24 × 60 × 60 × 1000 milliseconds.
 */
private const val DAY_MS = 86_400_000L

// ── tiny helpers ────────────────────────────────────────────────────────────

internal fun Double.fmtDose(): String =
    if (this == toLong().toDouble()) toLong().toString() else toString()

/**
 * A zero or negative timestamp gives an empty string; otherwise weekday, day and month are
 * formatted in the device locale.
 */
private fun fmtDay(ms: Long): String {
    if (ms <= 0L) return ""
    return SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(Date(ms))
}

/**
 * Day and month only, in the device locale, used for the run-out estimate.
 */
private fun Long.fmtShort(): String =
    SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(this))

/** Human kind for a `when:` part (food / time / activity / symptom / reading). */
fun scheduleKind(dsl: String): String = when {
    // The prefixes are checked in order; "anchor:" and any unrecognised prefix both give "time".
    dsl.startsWith("meal:") -> "food"
    dsl.startsWith("activity:") -> "activity"
    dsl.startsWith("symptom:") -> "symptom"
    dsl.startsWith("range:") -> "reading · threshold"
    dsl.startsWith("anchor:") -> "time"
    else -> "time"
}

/** Human text for one `when:` part, e.g. "every 8h", "at 08:00, 20:00", "before breakfast", "after waking". */
fun humanizeSchedule(dsl: String): String {
    // Only the first segment selects the case. "anchor" strips its prefix instead of using the
    // split, because its times contain colons. For example, "anchor:08:00,20:00" becomes "at
    // 08:00, 20:00", and "as_needed" becomes "as needed".
    val s = dsl.trim()
    val p = s.split(':')
    // "symptom" appends its third segment in parentheses unless it is "any". Underscores become
    // spaces in the anchor, meal, activity and range cases, and an unknown prefix returns the
    // trimmed input unchanged.
    return when (p[0]) {
        "every" -> "every ${p.getOrElse(1) { "" }}"
        "anchor" -> s.removePrefix("anchor:").let { if (it == "as_needed") "as needed" else "at " + it.replace(",", ", ").replace('_', ' ') }
        "meal", "activity", "range" -> (if (p[0] == "range") "when " else "") + p.drop(1).joinToString(" ").replace('_', ' ')
        "symptom" -> "on ${p.getOrElse(1) { "" }}" + (p.getOrNull(2)?.takeIf { it != "any" }?.let { " ($it)" } ?: "")
        else -> s
    }
}

/** The stored form of schedule [parts], as [Schedule.splitList] reads it: one part as itself, several as a JSON array. */
fun joinScheduleList(parts: List<String>): String = parts.singleOrNull() ?: JSONArray(parts).toString()
