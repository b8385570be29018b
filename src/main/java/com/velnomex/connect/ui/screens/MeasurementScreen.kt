package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.CatFieldKind
import com.velnomex.connect.data.DueStatus
import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.data.FormEntryKind
import com.velnomex.connect.data.FormRegistry
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.Schedule
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.FormChooserSheet
import com.velnomex.connect.ui.components.FormPreview
import com.velnomex.connect.ui.components.FormSheet
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.ScheduleBuilderSheet
import com.velnomex.connect.ui.components.TopBarAction
import com.velnomex.connect.ui.screens._shared.QuickMeasureKind
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Measurement base screen.
 *
 *  - **Your plan** — watches bound to a case.
 *  - Tracked watches — no case.
 *  - The measurement catalog, ad-hoc panels and user-defined forms.
 *
 * A row shows the watch's due status or schedule; tap to log, or edit its
 * schedule via [ScheduleBuilderSheet].
 */
@Composable
fun MeasurementScreen(
    onBack: () -> Unit,
    onLog: () -> Unit,
    onOpenUrineStrip: () -> Unit,
    onOpenPainScore: () -> Unit,
    onToast: (String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
    /** Opens this measurement's form directly on first composition; null = none. */
    preselectKind: QuickMeasureKind? = null,
) {
    // formFor drives the FormSheet; chooserOpen opens FormChooserSheet.
    var formFor by remember { mutableStateOf<FormDef?>(null) }
    var chooserOpen by remember { mutableStateOf(false) }
    // Watches and each metric's latest reading time; refreshTick reloads both.
    var watches by remember { mutableStateOf(emptyList<Watch>()) }
    var lastReadingByMetric by remember { mutableStateOf(emptyMap<String, Long>()) }
    var refreshTick by remember { mutableStateOf(0) }
    // The watch whose schedule is being edited in ScheduleBuilderSheet.
    var scheduleTarget by remember { mutableStateOf<Watch?>(null) }
    // Tied to this composition; leaving the screen cancels saves still in flight.
    val scope = rememberCoroutineScope()
    // Measurement forms from the registry, reloaded on refreshTick;
    // user-defined ones have provider "You".
    val context = LocalContext.current
    // Keyed on refreshTick so a form registered by a save shows up after the next refresh.
    val measurementForms = remember(refreshTick) {
        FormRegistry.forKind(context, FormEntryKind.MEASUREMENT)
    }
    val userForms = measurementForms.filter { it.provider == "You" }

    // Preselected kind: open the matching measurement's FormSheet.
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition. A kind with no catalog form leaves formFor
        // null, so no sheet opens.
        if (preselectKind != null) formFor = formForMetric(preselectKind.metricToken())
    }

    // Screen-open load (+ post-save/edit refresh): watches + each metric's
    // most recent timeline instance for the tick timestamps.
    LaunchedEffect(refreshTick) {
        val (w, latest) = withContext(Dispatchers.IO) { loadMeasurementWatches() }
        watches = w
        lastReadingByMetric = latest
    }
    // A blank caseId counts as no case, so such a watch is listed as tracked.
    val planWatches = watches.filter { !it.caseId.isNullOrBlank() }
    val trackedWatches = watches.filter { it.caseId.isNullOrBlank() }
    // Read on each recomposition; the due hints only move forward when the screen recomposes.
    val now = System.currentTimeMillis()

    Column(
        modifier
            .fillMaxSize()
            .background(OhdColors.bg)
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        OhdTopBar(
            title = "Measurement",
            onBack = onBack,
            action = TopBarAction(label = "Log", onClick = { chooserOpen = true }),
        )

        LazyColumn(Modifier.fillMaxWidth()) {
                // The plan header and closing band appear only when a watch is bound to a case.
                if (planWatches.isNotEmpty()) {
                    // Lowercase caption for the plan section.
                    item {
                        LedgerHead("your plan", "bound to a case · never on your timeline")
                    }
                    // Metrics without a catalog form resolve to null, so tapping the row does
                    // nothing.
                    watchRows(planWatches, lastReadingByMetric, now, onLogReading = { w -> formForMetric(w.metric)?.let { formFor = it } }, onEditSchedule = { scheduleTarget = it })
                    item {
                        // Warm band closing the plan section.
                        Spacer(Modifier.fillMaxWidth().height(16.dp).background(OhdColors.tintWarm))
                    }
                }
                // Opens FormChooserSheet.
                item { AddMeasurementRow(onClick = { chooserOpen = true }) }

                watchRows(trackedWatches, lastReadingByMetric, now, onLogReading = { w -> formForMetric(w.metric)?.let { formFor = it } }, onEditSchedule = { scheduleTarget = it })

                item { Spacer(Modifier.height(16.dp)) }
                item { OhdSectionHeader("Measurements") }
                // The seeded measurement catalog; tap to log.
                for (def in FormCatalog.MEASUREMENTS) {
                    item {
                        FormPreview(
                            route = "measurement/${def.id}",
                            rows = emptyMap(),
                            lastInstanceLabel = "",
                            provenanceLine = "OHD · ${def.provider} form",
                            hint = def.measureHint(),
                            title = def.name,
                            onClick = { formFor = def },
                        )
                    }
                }

                item { OhdSectionHeader("Add to plan") }
                item { DashedAddRow("Add form / measure", onClick = { chooserOpen = true }) }

                // Ad-hoc panels (not schedulable watches).
                item {
                    FormPreview(
                        route = "measurement/urine-strip",
                        rows = emptyMap(),
                        lastInstanceLabel = "ad-hoc panel",
                        provenanceLine = "OHD · ad-hoc panel form",
                        hint = "",
                        title = "Urine strip",
                        onClick = onOpenUrineStrip,
                    )
                }
                item {
                    FormPreview(
                        route = "measurement/pain-score",
                        rows = emptyMap(),
                        lastInstanceLabel = "ad-hoc panel",
                        provenanceLine = "OHD · ad-hoc panel form",
                        hint = "",
                        title = "Pain scale (0–10)",
                        onClick = onOpenPainScore,
                    )
                }

                // User-defined forms already registered.
                for (form in userForms) {
                    item {
                        FormPreview(
                            route = "measurement/${form.id}",
                            rows = emptyMap(),
                            lastInstanceLabel = "user form",
                            provenanceLine = "OHD · ${form.provider} form",
                            hint = form.hint.orEmpty(),
                            title = form.name,
                            onClick = { formFor = form },
                        )
                    }
                }
            }
    }

    if (chooserOpen) {
        FormChooserSheet(
            title = "Add measurement",
            forms = measurementForms,
            onDismiss = { chooserOpen = false },
            onPick = { def -> chooserOpen = false; formFor = def },
        )
    }
    formFor?.let { def ->
        FormSheet(
            def = def,
            onDismiss = { formFor = null },
            onSubmit = { submit -> submitForm(scope, onToast, def, submit, onSaved = { formFor = null; refreshTick++ }) },
        )
    }
    scheduleTarget?.let { w ->
        ScheduleBuilderSheet(
            initial = w.schedule,
            onDismiss = { scheduleTarget = null },
            // Editing reissues the watch with the new schedule (stop +
            // start); a blank dsl restarts it without a schedule.
            onConfirm = { dsl ->
                scheduleTarget = null
                editWatchSchedule(scope, onToast, { refreshTick++ }, w, dsl)
            },
        )
    }
}

private fun LazyListScope.watchRows(
    watches: List<Watch>,
    lastReadingByMetric: Map<String, Long>,
    now: Long,
    onLogReading: (Watch) -> Unit,
    onEditSchedule: (Watch) -> Unit,
) {
    for (w in watches) {
        // The latest reading is looked up by the watch's metric, the key loadMeasurementWatches
        // gives it.
        val due = Schedule.parse(w.schedule).dueStatus(lastReadingByMetric[w.metric], now)
        // Due hint first, then the schedule's label; "tracked" = a watch
        // with no schedule.
        val meta = measureDueHint(due) ?: scheduleLabel(w.schedule) ?: "tracked"
        item {
            FormPreview(
                route = "measurement.${w.metric}",
                rows = emptyMap(),
                lastInstanceLabel = meta,
                provenanceLine = "OHD · ${metricLabel(w.metric).lowercase()} form",
                hint = "",
                title = w.label ?: metricLabel(w.metric),
                onClick = { onLogReading(w) },
                onSchedule = { onEditSchedule(w) },
            )
        }
    }
}

/** Unscheduled → no hint; due → "due now"; overdue → "overdue Xh";
 * upcoming → "next h:mm"; taken → "done ✓", or "done · next h:mm" when a
 * next time is known. */
private fun measureDueHint(due: DueStatus): String? = when (due) {
    is DueStatus.Unscheduled -> null
    is DueStatus.DueNow -> "due now"
    is DueStatus.Overdue -> "overdue ${fmtRelative(due.sinceMs).removeSuffix(" ago")}"
    is DueStatus.Upcoming -> "next ${fmtClockShort(due.nextMs)}"
    is DueStatus.Taken -> due.nextMs?.let { "done · next ${fmtClockShort(it)}" } ?: "done ✓"
}

/** H:mm today, prefixed by "tomorrow" or the weekday for other days. */
private fun fmtClockShort(ms: Long): String {
    val now = Calendar.getInstance()
    val d = Calendar.getInstance().apply { timeInMillis = ms }
    val clock =
        SimpleDateFormat("H:mm", Locale.getDefault())
            .format(Date(ms))
    // The key is year × 1000 + day of year, and a day of year is at most 366, so each calendar day
    // gets its own key. Across a year end the gap is not 1: day 366 of one year and day 1 of the
    // next give 1001 − 366 = 635, so that time shows a weekday rather than "tomorrow".
    val yd = d[Calendar.YEAR] * 1000 + d[Calendar.DAY_OF_YEAR]
    val yn = now[Calendar.YEAR] * 1000 + now[Calendar.DAY_OF_YEAR]
    // Only 0 (today) and 1 (tomorrow) get special text. Past days and later days, including
    // negative gaps, show the short weekday name.
    return when (yd - yn) {
        0 -> clock
        1 -> "tomorrow $clock"
        else ->
            SimpleDateFormat("EEE", Locale.getDefault())
                .format(Date(ms)) + " $clock"
    }
}

/**
 * Both spellings of weight and temperature share one label. Unknown tokens become readable text,
 * e.g. "resting_hr" → "Resting hr".
 */
private fun metricLabel(metric: String): String =
    when (metric) {
        "body_weight", "weight" -> "Body weight"
        "body_temperature", "temperature" -> "Body temperature"
        "spo2" -> "SpO₂"
        "blood_pressure" -> "Blood pressure"
        "heart_rate" -> "Heart rate"
        "glucose" -> "Glucose"
        else -> metric.replace('_', ' ').replaceFirstChar { it.uppercase() }
    }

/** Resolve a watch/quick metric token to its seeded FormDef. The two watch
 * metrics are named differently from the catalog form ids. */
private fun formForMetric(metric: String): FormDef? {
    // Watches use "body_weight" and "body_temperature", while the catalog ids are "weight" and
    // "temperature". Any other token is used as the id unchanged.
    val id = when (metric) {
        "body_weight" -> "weight"
        "body_temperature" -> "temperature"
        else -> metric
    }
    // Returns null when no seeded form has this id.
    return FormCatalog.MEASUREMENTS.firstOrNull { it.id == id }
}

/** QuickMeasureKind → metric token. */
private fun QuickMeasureKind.metricToken(): String = when (this) {
    QuickMeasureKind.BloodPressure -> "blood_pressure"
    QuickMeasureKind.Glucose -> "glucose"
    // Quick kinds map straight to catalog ids, not to the watch metric names.
    QuickMeasureKind.BodyWeight -> "weight"
    QuickMeasureKind.BodyTemperature -> "temperature"
}

/** The hint line on a measurement row — a short description of what the
 * measure takes, derived from its fields. */
internal fun FormDef.measureHint(): String {
    // A chips field with options wins over everything else, e.g. options "left" and "right" give
    // "left or right".
    val chipsField = fields.firstOrNull { it.kind == CatFieldKind.CHIPS && it.options.isNotEmpty() }
    if (chipsField != null) return chipsField.options.joinToString(" or ")
    val nums = fields.filter { it.kind == CatFieldKind.NUMBER }
    // With several numeric fields, labels are joined with " / ". "mmHg" is appended when at least
    // one field path ends in "_mmhg". For example, "Systolic" and "Diastolic" fields give
    // "systolic / diastolic · mmHg".
    if (nums.size > 1) {
        val unit = nums.mapNotNull { f -> if (f.path.endsWith("_mmhg")) "mmHg" else null }.distinct().singleOrNull()
        val labels = nums.joinToString(" / ") { it.label.lowercase() }
        return if (unit != null) "$labels · $unit" else labels
    }
    // Rendering the preview with every field empty leaves only the form's fixed text.
    val preview = preview(fields.associate { it.key to "" }).trim()
    // A preview without letters or digits falls back to the form's hint,
    // else the field count.
    if (preview.none { it.isLetterOrDigit() }) {
        // Falls back to the form's hint when it is non-blank, otherwise to the field count, e.g.
        // "3 fields".
        return hint?.takeIf { it.isNotBlank() } ?: "${fields.size} fields"
    }
    return preview
}

/** Human label for a schedule DSL string; non-anchor schedules show as-is. */
private fun scheduleLabel(dsl: String?): String? {
    if (dsl.isNullOrBlank()) return null
    // Non-anchor schedules are shown as-is. An unknown anchor name is shown as "with" plus that
    // name.
    if (!dsl.startsWith("anchor:")) return dsl
    return when (dsl.removePrefix("anchor:")) {
        "waking" -> "on waking"
        "bedtime" -> "at bedtime"
        "first_food" -> "with first food"
        "each_meal" -> "with each meal"
        "as_needed" -> "as needed"
        else -> "with ${dsl.removePrefix("anchor:")}"
    }
}

/** Submit a schedule edit: stop the old watch, start a fresh one with the
 * new DSL (no schedule when the DSL is blank). */
private fun editWatchSchedule(
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    onSaved: () -> Unit,
    existing: Watch,
    dsl: String,
) {
    // The old watch is stopped before the new one starts, so the metric is not watched twice; a
    // stop that fails starts nothing, and either failure is toasted instead of "Schedule saved".
    scope.launch(Dispatchers.IO) {
        val stopped = StorageRepository.executeToolJson(
            "stop_measurement_watch",
            JSONObject().put("watch_id", existing.watchId).toString(),
        )
        val body = JSONObject()
            .put("metric", existing.metric)
            .put("quick", existing.quick)
            .apply {
                // Leaving out "schedule" starts an unscheduled watch, which the list shows as
                // "tracked".
                if (dsl.isNotBlank()) put("schedule", dsl)
                // The custom label carries over to the reissued watch.
                existing.label?.let { put("label", it) }
            }
        val started = stopped.mapCatching { StorageRepository.executeToolJson("start_measurement_watch", body.toString()).getOrThrow() }
        withContext(Dispatchers.Main) {
            onToast(started.fold({ "Schedule saved · ${existing.label ?: metricLabel(existing.metric)}" }, { "Couldn't save the schedule: ${it.message}" }))
            // Runs after the toast and bumps refreshTick, so the list reloads with the new watch.
            onSaved()
        }
    }
}

/** Submit a form sheet's result, toasting the outcome. */
private fun submitForm(
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    def: FormDef,
    submit: FormSubmit,
    /** Closes the sheet and bumps the screen's refreshTick so
     * lastReadingByMetric re-reads. */
    onSaved: () -> Unit,
) {
    scope.launch(Dispatchers.IO) {
        // Each branch yields the toast text and whether the save counts as success. Pending review
        // counts as success.
        val (msg, ok) = when (submit) {
            is FormSubmit.Put -> when (
                val o = StorageRepository.putEvent(submit.event).getOrElse { e ->
                    PutEventOutcome.Error("INTERNAL", e.message ?: e::class.simpleName ?: "")
                }
            ) {
                is PutEventOutcome.Committed -> "Logged ${def.name}" to true
                is PutEventOutcome.Pending -> "Pending review · ${def.name}" to true
                is PutEventOutcome.Error -> "Couldn't log: ${o.message}" to false
            }
            is FormSubmit.Tool -> {
                val r = StorageRepository.executeToolJson(submit.name, submit.body.toString())
                if (r.isSuccess) "Saved ${def.name}" to true
                else "Couldn't save: ${r.exceptionOrNull()?.message ?: "error"}" to false
            }
            is FormSubmit.Batch -> {
                // Only the first outcome of the batch decides the toast; later outcomes are
                // ignored.
                when (
                    val o = StorageRepository.putEventBatch(submit.events).getOrElse { e ->
                        listOf(PutEventOutcome.Error("INTERNAL", e.message ?: e::class.simpleName ?: ""))
                    }.firstOrNull()
                ) {
                    is PutEventOutcome.Committed -> "Logged ${def.name}" to true
                    is PutEventOutcome.Pending -> "Pending review · ${def.name}" to true
                    is PutEventOutcome.Error -> "Couldn't log: ${o.message}" to false
                    // An empty outcome list is reported as a failure.
                    null -> "Couldn't log: no outcome" to false
                }
            }
        }
        // The toast and onSaved run on the main thread. On failure the sheet stays open, so the
        // entry is not lost.
        withContext(Dispatchers.Main) {
            onToast(msg)
            if (ok) onSaved()
        }
    }
}

/** The plan section's caption: lowercase [title] over [sub], on the warm band that closes it. */
@Composable
private fun LedgerHead(title: String, sub: String) {
    Column(Modifier.fillMaxWidth().background(OhdColors.tintWarm).padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(title, color = OhdColors.Ink, fontSize = 15.sp, fontWeight = FontWeight.W600, fontFamily = OhdBody)
        Text(sub, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
    }
}

/** Red "+ Add measurement" text row. */
@Composable
private fun AddMeasurementRow(onClick: () -> Unit) {
    Text(
        "+ Add measurement",
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        color = OhdColors.Red,
        fontSize = 14.sp,
        fontWeight = FontWeight.W600,
        fontFamily = OhdBody,
    )
}

/** [label] centred in a dashed rounded outline. */
@Composable
private fun DashedAddRow(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .fillMaxWidth()
            .drawBehind {
                drawRoundRect(
                    OhdColors.Line,
                    cornerRadius = CornerRadius(8.dp.toPx()),
                    style = Stroke(1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))),
                )
            }
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        color = OhdColors.Muted,
        fontSize = 14.sp,
        fontFamily = OhdBody,
        textAlign = TextAlign.Center,
    )
}

/** How long ago [ms] was: "just now", "5m ago", "3h ago", "2d ago". */
internal fun fmtRelative(ms: Long): String {
    val min = (System.currentTimeMillis() - ms) / 60_000
    return when {
        min < 1 -> "just now"
        min < 60 -> "${min}m ago"
        min < 24 * 60 -> "${min / 60}h ago"
        else -> "${min / (24 * 60)}d ago"
    }
}
