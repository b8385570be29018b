package com.velnomex.connect.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.data.FormEntryKind
import com.velnomex.connect.data.FormRegistry
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.FormSheet
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * SymptomLogScreen — symptom forms + recent symptoms inline.
 *
 *  - Top bar with back action + "Symptom" title.
 *  - Search field ("Search symptom forms…").
 *  - Symptom form list from [FormRegistry], filtered by the search query.
 *    Tap a form → [FormSheet] → submit → save.
 *  - Custom symptom entry → AlertDialog to name a new form ([FormCatalog.symptom]).
 *  - "RECENT SYMPTOMS" — last 20 `symptom.*` events via [StorageRepository.executeToolJson]
 *    `query_events` with `event_type_prefix="symptom."`. Tap → prefilled, editable /
 *    deletable FormSheet.
 *
 * Recent symptom rows are derived from the stored event's `label` / `severity` /
 * `note` channels.
 */
@Composable
fun SymptomLogScreen(
    onBack: () -> Unit,
    onLog: (name: String, severityIndex: Int) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    modifier: Modifier = Modifier,
) {
    val query = remember { mutableStateOf("") }
    val pickedForm = remember { mutableStateOf<FormDef?>(null) }
    val customOpen = remember { mutableStateOf(false) }
    val recent = remember { mutableStateOf<List<RecentSymptom>>(emptyList()) }
    // Bumped after saves, edits and deletes to reload the recents and the form list.
    val refreshTick = remember { mutableIntStateOf(0) }

    // Tapping a recent symptom opens an *editable* FormSheet (prefilled), not a
    // re-log. editing holds the symptom being edited; confirmDelete holds one
    // awaiting delete confirmation.
    val editing = remember { mutableStateOf<RecentSymptom?>(null) }
    val confirmDelete = remember { mutableStateOf<RecentSymptom?>(null) }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // (Re)load recents whenever a new symptom is logged or edited.
    LaunchedEffect(refreshTick.intValue) {
        // The query runs on IO. The result is assigned back in the effect's own context, so state
        // is set from the composition's dispatcher.
        recent.value = withContext(Dispatchers.IO) { loadRecentSymptoms() }
    }

    // Symptom forms from the registry, re-derived whenever refreshTick changes.
    val allForms = remember(refreshTick.intValue) {
        // Re-read each time refreshTick changes, so forms registered since the last read appear
        // after a save, edit or delete.
        FormRegistry.forKind(context, FormEntryKind.SYMPTOM)
    }

    // Keyed on allForms as well as the query, so a registry reload re-applies the current filter.
    val filtered = remember(query.value, allForms) {
        // Case-insensitive substring match after trimming: "  HEAD " matches "Headache". A
        // whitespace-only query shows every form.
        val q = query.value.trim().lowercase()
        if (q.isEmpty()) allForms
        else allForms.filter { form -> form.name.lowercase().contains(q) }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        OhdTopBar(title = "Symptom", onBack = onBack)

        // Search field
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            OhdInput(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = "Search symptom forms…",
            )
        }

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // ── SYMPTOM FORMS section ───────────────────────────────────────
            item {
                Text(
                    text = "SYMPTOM FORMS",
                    fontSize = 11.sp,
                    fontFamily = OhdBody,
                    color = OhdColors.Muted,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
                )
            }

            for (form in filtered) {
                // Keys must be unique within the LazyColumn, so two forms sharing an id would
                // break the list.
                item(key = form.id) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { pickedForm.value = form }
                            .padding(horizontal = 20.dp, vertical = 10.dp),
                    ) {
                        Text(
                            text = "${form.name} form",
                            fontSize = 14.sp,
                            fontFamily = OhdBody,
                        )
                    }
                }
            }

            item {
                TextButton(
                    onClick = { customOpen.value = true },
                    modifier = Modifier.padding(horizontal = 8.dp),
                ) {
                    Text(
                        text = "+ Custom symptom",
                        fontSize = 13.sp,
                        fontFamily = OhdBody,
                    )
                }
            }

            // ── RECENT SYMPTOMS section ─────────────────────────────────────
            if (recent.value.isNotEmpty()) {
                item {
                    Text(
                        text = "RECENT SYMPTOMS",
                        fontSize = 11.sp,
                        fontFamily = OhdBody,
                        color = OhdColors.Muted,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 4.dp),
                    )
                }
                item {
                    Text(
                        text = "Tap to edit or delete.",
                        fontSize = 12.sp,
                        fontFamily = OhdBody,
                        color = OhdColors.Muted,
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 2.dp),
                    )
                }
                for (entry in recent.value) {
                    // The ulid keys rows across reloads, so a refreshed list keeps each row's
                    // identity.
                    item(key = entry.ulid) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { editing.value = entry }
                                .padding(horizontal = 20.dp, vertical = 10.dp),
                        ) {
                            Text(
                                text = entry.name,
                                fontSize = 14.sp,
                                fontFamily = OhdBody,
                            )
                            Text(
                                text = recentValue(entry),
                                fontSize = 12.sp,
                                fontFamily = OhdBody,
                                color = OhdColors.Muted,
                            )
                            Text(
                                text = recentSub(entry),
                                fontSize = 11.sp,
                                fontFamily = OhdBody,
                                color = OhdColors.Muted,
                            )
                        }
                    }
                }
            }

            item {
                Text(
                    text = "Forms saved in this tool write standard OHD events — viewable from any OHD app.",
                    fontSize = 11.sp,
                    fontFamily = OhdBody,
                    color = OhdColors.Muted,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                )
            }
        }
    }

    // ── Builtin / user-defined FormSheet (new log) ────────────────────────────
    pickedForm.value?.let { def ->
        FormSheet(
            def,
            null,
            onDismiss = { pickedForm.value = null },
            onSubmit = { submit ->
                pickedForm.value = null
                scope.launch(Dispatchers.IO) {
                    // Runs on the IO dispatcher. The tick is bumped only after the write returns,
                    // so the reload triggered by the LaunchedEffect sees the new event.
                    // A refused write shows why and leaves the recents as they are.
                    val (name, sevIndex) = runCatching { persistSymptomForm(submit) }.getOrElse { e ->
                        withContext(Dispatchers.Main) { Toast.makeText(context, "Couldn't log: ${e.message}", Toast.LENGTH_SHORT).show() }
                        return@launch
                    }
                    withContext(Dispatchers.Main) {
                        refreshTick.intValue = refreshTick.intValue + 1
                        // The caller's callback is switched back to Main because it may touch UI
                        // state or navigation.
                        onLog(name, sevIndex)
                    }
                }
            },
        )
    }

    // ── Custom symptom dialog ─────────────────────────────────────────────────
    if (customOpen.value) {
        CustomSymptomDialog(
            onDismiss = { customOpen.value = false },
            onName = { name ->
                customOpen.value = false
                // Open the FormSheet with a symptom form for that name so the user
                // can rate severity + add a note, then log it.
                pickedForm.value = FormCatalog.symptom(name)
            },
        )
    }

    // ── Recent symptom → editable FormSheet ───────────────────────────────────
    editing.value?.let { symptom ->
        val def = FormCatalog.symptom(symptom.name)
        // Seed the sheet from the stored symptom so it opens *populated*.
        val prefill = buildMap {
            // Only channels that have a value are seeded. Absent ones are left to the sheet's own
            // defaults.
            symptom.severity?.let { put("severity", it) }
            symptom.note?.let { put("note", it) }
        }
        FormSheet(
            def,
            null,
            initial = prefill,
            onDismiss = { editing.value = null },
            onSubmit = { submit ->
                editing.value = null
                scope.launch(Dispatchers.IO) {
                    // refreshTick is passed in so the edited symptom can trigger a reload of the
                    // recents.
                    runCatching { deleteAndPersistSymptom(symptom, submit, refreshTick) }.onFailure { e ->
                        withContext(Dispatchers.Main) { Toast.makeText(context, "Couldn't log: ${e.message}", Toast.LENGTH_SHORT).show() }
                    }
                }
            },
            onDelete = {
                editing.value = null
                confirmDelete.value = symptom
            },
        )
    }

    // ── Delete-confirmation dialog ────────────────────────────────────────────
    confirmDelete.value?.let { symptom ->
        AlertDialog(
            onDismissRequest = { confirmDelete.value = null },
            title = { Text(text = "Delete this symptom?") },
            text = {
                Text(
                    text = "Remove this ${symptom.name.lowercase()} log? This can't be undone.",
                    color = OhdColors.Muted,
                    fontSize = 13.sp,
                    fontFamily = OhdBody,
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = null
                    scope.launch(Dispatchers.IO) {
                        // The dialog is cleared before the delete starts, so a second tap cannot
                        // queue another delete of the same symptom.
                        runCatching { deleteSymptomAndRefresh(symptom, refreshTick) }.onFailure { e ->
                            withContext(Dispatchers.Main) { Toast.makeText(context, "Couldn't delete: ${e.message}", Toast.LENGTH_SHORT).show() }
                        }
                    }
                }) {
                    Text(text = "Delete", color = OhdColors.Accent)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete.value = null }) {
                    Text(text = "Cancel", color = OhdColors.Muted)
                }
            },
        )
    }
}

/**
 * Persist a saved symptom [FormSubmit] and resolve the recent-list label +
 * severity-band index. Returns `(symptomName, severityBandIndex)`.
 *
 * A write that fails or is refused throws with its message. For a stored event the `label` and `severity` channels are read back off the
 * event; the name falls back to the humanized event type.
 */
internal fun persistSymptomForm(submit: FormSubmit): Pair<String, Int> = when (submit) {
    is FormSubmit.Put -> {
        // A failed or refused write throws, so it is not reported as logged.
        (StorageRepository.putEvent(submit.event).getOrThrow() as? PutEventOutcome.Error)?.let { error(it.message) }
        val ev = submit.event
        // Only a Text scalar counts as a label. A missing or non-text `label` channel falls back
        // to the humanized event type.
        val name = ev.channels.firstOrNull { it.path == "label" }?.scalar
            ?.let { (it as? OhdScalar.Text)?.v }
            ?: humanizeEventType(ev.eventType)
        val sev = ev.channels.firstOrNull { it.path == "severity" }?.scalar
            ?.let { (it as? OhdScalar.Text)?.v }
        // A missing or non-text `severity` channel gives null, which maps to the default index 2.
        name to severityToIndex(sev)
    }
    // Agent path: the write went through the agent's `record_event` ToolCall, so
    // nothing is stored here. A symptom log is a neutral mild/moderate entry.
    is FormSubmit.Tool -> "Symptom" to 3
    // Multi-event agent path (`record_events`): nothing is stored here either.
    // A symptom log is a neutral mild/moderate entry.
    is FormSubmit.Batch -> "Symptom" to 3
}

/**
 * Case-insensitive band-to-index map: "Mild" → 1, "moderate" → 3, "SEVERE" → 5. Null or any other
 * string gives 2.
 */
private fun severityToIndex(band: String?): Int = when (band?.lowercase()) {
    "mild" -> 1
    "moderate" -> 3
    "severe" -> 5
    else -> 2
}

// ── Custom symptom dialog ─────────────────────────────────────────────────────

@Composable
private fun CustomSymptomDialog(
    onDismiss: () -> Unit,
    onName: (String) -> Unit,
) {
    // The state lives inside the dialog, which leaves composition when customOpen is false. Each
    // reopen therefore starts with an empty name.
    val nameValue = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "New custom symptom") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    text = "Name the symptom — it becomes its own form (severity + note).",
                    color = OhdColors.Muted,
                    fontSize = 13.sp,
                    fontFamily = OhdBody,
                )
                OhdInput(
                    value = nameValue.value,
                    onValueChange = { nameValue.value = it },
                    placeholder = "e.g. Sore throat",
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onName(nameValue.value.trim()) },
                enabled = nameValue.value.isNotBlank(),
            ) {
                Text(text = "Create + log", color = OhdColors.Accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "Cancel", color = OhdColors.Muted)
            }
        },
    )
}

// ── Recent symptom helpers ────────────────────────────────────────────────────

internal fun recentValue(r: RecentSymptom): String {
    // Upper-cases the first character only: "mild" → "Mild". With neither severity nor note the
    // line is an empty string.
    val sev = r.severity?.let { it.replaceFirstChar { c -> c.uppercase() } }
    return listOfNotNull(sev, r.note).joinToString(" · ")
}

internal fun recentSub(r: RecentSymptom): String {
    // Event types with no registered form are credited to "OHD".
    val provider = FormRegistry.forEvent(r.eventType)?.provider ?: "OHD"
    return "$provider · ${r.name.lowercase()} form"
}

/**
 * Load last 20 `symptom.*` events: name=label channel, severity=severity channel,
 * note=note channel, tsMs=ts_ms row-level field.
 */
internal fun loadRecentSymptoms(): List<RecentSymptom> {
    // Asks for at most 20 events whose type starts with "symptom.", newest first.
    val input = JSONObject()
        .put("event_type_prefix", "symptom.")
        .put("limit", 20)
        .put("order", "desc")
        .toString()
    // A failed tool call yields an empty list, which hides the whole RECENT SYMPTOMS section.
    val json = StorageRepository.executeToolJson("query_events", input).getOrNull() ?: return emptyList()
    // Malformed JSON, or any exception while parsing, also collapses to an empty list rather than
    // a partial one.
    return runCatching {
        // A response with no `events` array is treated as "no recents", not as an error.
        val arr = JSONObject(json).optJSONArray("events") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            // Events with no `event_type` are skipped, because the name fallback and the provider
            // lookup both need it.
            val eventType = obj.optString("event_type", "").ifEmpty { return@mapNotNull null }
            val channels = obj.optJSONObject("channels")
            // A blank or missing `label` falls back to the humanized event type, the same as in
            // persistSymptomForm.
            val name = channels?.optString("label", "")
                ?.ifBlank { null }
                ?: humanizeEventType(eventType)
            // Without a stored ulid, a key such as "symptom.x-3" is built from type and index. The
            // index keeps these keys distinct within one load, which LazyColumn keys require.
            val ulid = obj.optString("ulid", "$eventType-$i")
            val severity = channels?.optString("severity", "")?.ifBlank { null }
            val note = channels?.optString("note", "")?.ifBlank { null }
            // A missing `ts_ms` becomes 0 instead of dropping the row.
            val tsMs = obj.optLong("ts_ms", 0L)
            RecentSymptom(
                ulid,
                name,
                severity,
                note,
                tsMs,
                eventType,
            )
        }
    }.getOrDefault(emptyList())
}

/** "symptom.back_pain" → "Back pain". */
private fun humanizeEventType(eventType: String): String =
    eventType.substringAfterLast('.').replace('_', ' ').replaceFirstChar { it.uppercase() }
