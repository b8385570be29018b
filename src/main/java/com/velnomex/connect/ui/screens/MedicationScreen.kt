package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.DueStatus
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.Schedule
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.asDoseTaken
import com.velnomex.connect.data.doseTakenEvents
import com.velnomex.connect.ui.components.Chips
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdMedLogItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.TakenState
import com.velnomex.connect.ui.components.TopBarAction
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Medication base screen: the active regimens ("My meds" are the quick ones, "On hand" the rest),
 * each with a Take button that logs a dose (long-press to pick another amount or skip), and the
 * doses logged today. A row opens the regimen's detail; "+ Add" starts a regimen.
 */
@Composable
fun MedicationScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenLibrary: () -> Unit,
    onLog: (String) -> Unit,
    onOpenRegimen: (String) -> Unit,
    onToast: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var refresh by remember { mutableStateOf(0) }
    var regimens by remember { mutableStateOf(emptyList<Regimen>()) }
    var doses by remember { mutableStateOf(emptyList<Dose>()) }
    var adding by remember { mutableStateOf<AddKind?>(null) }
    // The regimen whose Take button was long-pressed: its amount dialog is open.
    var amountFor by remember { mutableStateOf<Regimen?>(null) }

    LaunchedEffect(refresh) {
        val (r, d) = withContext(Dispatchers.IO) { loadRegimens() to loadDoses() }
        regimens = r
        doses = d
    }

    fun log(r: Regimen, value: Double?, skipped: Boolean) {
        scope.launch(Dispatchers.IO) {
            val res = StorageRepository.putEventBatch(
                doseTakenEvents(r.name, r.regimenId, value, r.doseUnit, if (skipped) "skipped" else "taken"),
            )
            withContext(Dispatchers.Main) {
                if (res.isSuccess) {
                    onLog(r.name)
                    refresh++
                } else onToast("Couldn't log ${r.name}")
            }
        }
    }

    val now = System.currentTimeMillis()
    val today = doses.filter { it.ts >= startOfDay(now) }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Medication", onBack = onBack, action = TopBarAction(label = "Library", onClick = onOpenLibrary))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            for (kind in AddKind.entries) {
                OhdSectionHeader(if (kind.quick) "My meds" else "On hand", onAdd = { adding = kind })
                val mine = regimens.filter { it.quick == kind.quick }
                if (mine.isEmpty()) Empty(if (kind.quick) "No medication yet." else "Nothing on hand.")
                for (r in mine) {
                    val last = doses.filter { !it.skipped && it.matches(r) }.maxOfOrNull { it.ts }
                    OhdMedLogItem(
                        name = listOfNotNull(r.name, r.doseValue?.fmtDose(), r.doseUnit).joinToString(" "),
                        sub = listOfNotNull(
                            Schedule.splitList(r.schedule ?: r.frequency.orEmpty()).map { humanizeSchedule(it) }
                                .joinToString(" · ").ifBlank { null },
                            last?.let { "last ${fmtDayTime(it)}" },
                        ).joinToString(" · ").ifBlank { "as needed" },
                        takenState = takenState(r, last, now),
                        onLog = { log(r, r.doseValue, skipped = false) },
                        onLongPress = { amountFor = r },
                        onOpen = { onOpenRegimen(r.regimenId) },
                    )
                }
            }
            OhdSectionHeader("Today")
            if (today.isEmpty()) Empty("No doses logged today.")
            for (d in today) {
                OhdValueRow(
                    label = d.name,
                    value = if (d.skipped) "skipped" else d.amountLabel(),
                    meta = fmtDayTime(d.ts),
                    origin = "ohd.dose_taken",
                    onClick = regimens.firstOrNull { d.matches(it) }?.let { r -> { onOpenRegimen(r.regimenId) } },
                )
            }
        }
    }

    adding?.let { kind ->
        AddMedicationSheet(
            initialQuick = kind.quick, initialName = "", initialDose = "", initialUnit = "", initialSchedule = "",
            initialOnHand = !kind.quick, editing = false, initialPackages = emptyList(),
            onClose = { adding = null }, onScan = {}, onAddPackManual = {}, onRemove = {},
            onSubmit = { name, dose, unit, schedule, onHand, quick ->
                adding = null
                scope.launch(Dispatchers.IO) {
                    val input = JSONObject().put("name", name).put("on_hand", onHand).put("quick", quick)
                    dose.toDoubleOrNull()?.let { input.put("dose_value", it) }
                    if (unit.isNotBlank()) input.put("dose_unit", unit)
                    if (!schedule.isNullOrBlank()) input.put("schedule", schedule).put("frequency", schedule)
                    val res = StorageRepository.executeToolJson("start_medication_regimen", input.toString())
                    withContext(Dispatchers.Main) {
                        onToast(if (res.isSuccess) "Added $name" else "Couldn't add $name")
                        refresh++
                    }
                }
            },
        )
    }

    amountFor?.let { r -> AmountDialog(r, onDismiss = { amountFor = null }) { value, skipped -> amountFor = null; log(r, value, skipped) } }
}

/** Pick the amount of one dose: a preset (half, the regimen's dose, double) or a typed amount; or skip it. */
@Composable
private fun AmountDialog(r: Regimen, onDismiss: () -> Unit, onLog: (Double?, Boolean) -> Unit) {
    val presets = r.doseValue?.let { d -> listOf(d / 2, d, d * 2) }.orEmpty()
    var sel by remember { mutableStateOf<AmountSelection>(if (presets.isEmpty()) AmountSelection.Custom("") else AmountSelection.Preset(1)) }
    val value = when (val s = sel) {
        is AmountSelection.Preset -> presets.getOrNull(s.index)
        is AmountSelection.Custom -> s.text.trim().replace(',', '.').toDoubleOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Log ${r.name}", fontFamily = OhdBody) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (presets.isNotEmpty()) {
                    Chips(presets.indices.toList(), (sel as? AmountSelection.Preset)?.index ?: -1,
                        { i -> listOfNotNull(presets[i].fmtDose(), r.doseUnit).joinToString(" ") }) { sel = AmountSelection.Preset(it) }
                }
                OhdInput((sel as? AmountSelection.Custom)?.text.orEmpty(), { sel = AmountSelection.Custom(it) },
                    placeholder = "Other amount", keyboardType = KeyboardType.Decimal)
            }
        },
        confirmButton = { TextButton(onClick = { onLog(value, false) }, enabled = value != null) { Text("Log", fontFamily = OhdBody) } },
        dismissButton = { TextButton(onClick = { onLog(null, true) }) { Text("Skip", fontFamily = OhdBody) } },
    )
}

@Composable
private fun Empty(text: String) {
    Text(text, color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 13.sp,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
}

/** Taken once the dose of the current slot is logged; upcoming before the day's first slot; otherwise due. */
private fun takenState(r: Regimen, lastMs: Long?, now: Long): TakenState {
    val parts = Schedule.splitList(r.schedule ?: r.frequency.orEmpty())
    val schedule = if (parts.size > 1) Schedule.Multi(parts.map { Schedule.parse(it) }) else Schedule.parse(parts.firstOrNull())
    return when (schedule.dueStatus(lastMs, now)) {
        is DueStatus.Taken -> TakenState.Taken
        is DueStatus.Upcoming -> TakenState.Upcoming
        else -> TakenState.Pending
    }
}

/** The active regimens (`list_active_regimens`); empty when the tool fails. */
internal fun loadRegimens(): List<Regimen> = runCatching {
    val arr = JSONObject(StorageRepository.executeToolJson("list_active_regimens", "{}").getOrThrow()).getJSONArray("regimens")
    (0 until arr.length()).map { regimenOf(arr.getJSONObject(it), arr.getJSONObject(it).getString("regimen_id")) }
}.getOrDefault(emptyList())

/** A regimen from its fields; `quick` defaults to true and `on_hand` to false, as in [loadMedDetail]. */
internal fun regimenOf(o: JSONObject, id: String) = Regimen(
    regimenId = id,
    name = o.optString("name", "Medication"),
    doseValue = if (o.has("dose_value")) o.optDouble("dose_value") else null,
    doseUnit = o.optString("dose_unit", "").ifEmpty { null },
    frequency = o.optString("frequency", "").ifEmpty { null },
    schedule = o.optString("schedule", "").ifEmpty { null },
    caseId = o.optString("case_id", "").ifEmpty { null },
    onHand = o.optBoolean("on_hand", false),
    quick = o.optBoolean("quick", true),
)

/** The logged doses, newest first (at most 200). */
private fun loadDoses(): List<Dose> =
    (StorageRepository.queryEvents(
        EventFilter(eventTypesIn = listOf("ohd.dose_taken"), limit = 200L, visibility = EventVisibility.All),
    ).getOrNull() ?: emptyList())
        .map { it.asDoseTaken() }
        .map { Dose(it.regimenId, it.name, it.timestampMs, it.doseValue, it.doseUnit, it.skipped) }
        .sortedByDescending { it.ts }

private fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
    timeInMillis = ms; set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

private fun fmtDayTime(ms: Long): String =
    SimpleDateFormat(if (ms >= startOfDay(System.currentTimeMillis())) "HH:mm" else "EEE d MMM HH:mm", Locale.getDefault()).format(Date(ms))
