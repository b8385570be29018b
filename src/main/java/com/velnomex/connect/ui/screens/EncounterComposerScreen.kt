/*
 * Shows one case's encounter as a single scrolling page, with a locked header on top and event
 * rows grouped under SECTIONS. The LaunchedEffect loads the case timeline through
 * StorageRepository, and parseTimeline splits it into that header and the rows. The + on a group,
 * or a tap on a row, opens a FormSheet. Its submit goes to execute, which writes on the IO
 * dispatcher and then bumps refreshKey. That key restarts the load, so every stored change or
 * delete is followed by a full reload rather than a local patch of the list.
 */
package com.velnomex.connect.ui.screens

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.data.FormSubmit
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.FormChooserSheet
import com.velnomex.connect.ui.components.FormSheet
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.TopBarAction
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The enum's declaration order fixes the order of the groups on the page, and every group is drawn
 * even when it has no rows.
 */
private val SECTIONS = Section.values().toList()

/**
 * Encounter composer: a locked Encounter header plus the patient's
 * measurements, medications, diagnoses, symptoms, notes and facts all as
 * **inline rows** — tap a row to edit it, `+` on each group to add, right in
 * the page. The top bar's Save action confirms and returns.
 * Rows are backed by the case-scoped timeline (`get_case_timeline`).
 */
@Composable
fun EncounterComposerScreen(
    caseId: String,
    onBack: () -> Unit,
    onToast: (String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Scope tied to this composable, so writes still running are cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Used only as the LaunchedEffect key: any increment restarts the timeline load, whatever the
    // value.
    var refreshKey by remember { mutableStateOf(0) }
    // Replaced as a whole on each reload and filtered per section while rendering.
    var members by remember { mutableStateOf<List<Member>>(emptyList()) }
    // Null before the first load finishes, and again when the timeline is missing or fails to
    // parse; in both cases no header card is drawn.
    var header by remember { mutableStateOf<Header?>(null) }
    // Section whose `+` opened a multi-form chooser (picks the specific form).
    var chooserFor by remember { mutableStateOf<Section?>(null) }
    // Form currently open in the sheet (null = closed); edit mode is `editing != null`.
    var formFor by remember { mutableStateOf<FormDef?>(null) }
    // Cleared after a successful submit or a delete, which is what closes the edit sheet.
    var editing by remember { mutableStateOf<Member?>(null) }

    // Note attachments: one shared SAF picker; the target note ulid is
    // captured at click time, the picked file lands as a linked PDF/image.
    val context = LocalContext.current
    // The callback clears the target before checking it, so a cancelled pick cannot leave a stale
    // note ulid for a later pick.
    var attachTarget by remember { mutableStateOf<String?>(null) }
    // OpenDocument hands back a null uri when the user backs out of the picker.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = attachTarget
        attachTarget = null
        // A null uri means the pick was cancelled, and a null target means no note was recorded;
        // either way nothing is attached.
        if (uri != null && target != null) {
            // The file is read and attached off the main thread; the outcome is toasted on Main.
            scope.launch(Dispatchers.IO) { attachPickedFile(context, uri, target, onToast) }
        }
    }

    // Every submit path that stored its data closes the chooser, the form and the edit sheet on
    // the main thread, then refreshes the rows. A failed submit is toasted and leaves them open.
    fun execute(submit: FormSubmit) {
        scope.launch(Dispatchers.IO) {
            // Each submit kind becomes a Result of a PutEventOutcome list, so one fold can find
            // the failure text. A tool call counts as no outcomes, a put as one and a batch as its
            // own list. The first Error outcome's message wins, a thrown failure without a message
            // becomes "error", and null means all was stored. For example, a batch whose second
            // outcome is an Error with message "bad unit" yields "bad unit".
            val failure = when (submit) {
                is FormSubmit.Tool -> StorageRepository.executeToolJson(submit.name, submit.body.toString()).map { emptyList<PutEventOutcome>() }
                is FormSubmit.Put -> StorageRepository.putEvent(submit.event).map { listOf(it) }
                is FormSubmit.Batch -> StorageRepository.putEventBatch(submit.events)
            }.fold({ outcomes -> outcomes.filterIsInstance<PutEventOutcome.Error>().firstOrNull()?.message }, { it.message ?: "error" })
            // Compose state and the toast callback are touched only after switching back to the
            // main thread.
            withContext(Dispatchers.Main) {
                if (failure != null) {
                    onToast("Couldn't save: $failure")
                    return@withContext
                }
                // All three are cleared because a submit can come from a direct add, a chooser
                // pick or an edit.
                formFor = null
                chooserFor = null
                editing = null
                // Restarts the timeline load so the new or changed event appears in its section.
                refreshKey++
            }
        }
    }

    // Deletes the row's event through the delete_event tool, then closes the edit sheet and
    // reloads. A row with a blank ulid has no stored event, so for it only the sheet closes and
    // the list reloads.
    fun removeMember(m: Member) {
        scope.launch(Dispatchers.IO) {
            if (m.ulid.isNotBlank()) {
                StorageRepository.executeToolJson(
                    "delete_event",
                    JSONObject().put("ulid", m.ulid).toString(),
                )
            }
            withContext(Dispatchers.Main) {
                editing = null
                refreshKey++
            }
        }
    }

    // The when has no else over an enum, so a new Section constant will not compile until it is
    // mapped here. A single form opens directly, while several open the chooser.
    fun formsFor(s: Section): List<FormDef> = when (s) {
        Section.MEASUREMENTS -> FormCatalog.MEASUREMENTS // opens a chooser (several forms)
        Section.MEDICATIONS -> listOf(FormCatalog.MEDICATION)
        Section.DIAGNOSES -> listOf(FormCatalog.DIAGNOSIS)
        Section.NOTE -> listOf(FormCatalog.NOTE)
        Section.SYMPTOMS -> FormCatalog.SYMPTOMS
        Section.FACTS -> listOf(FormCatalog.FACT)
    }

    // Runs on first composition and again whenever refreshKey changes. recency_window_ms and
    // max_events are sent as explicit JSON nulls. A failed tool call gives a null raw, which
    // parseTimeline turns into no header and no rows.
    LaunchedEffect(refreshKey) {
        withContext(Dispatchers.IO) {
            val raw = StorageRepository.executeToolJson(
                "get_case_timeline",
                JSONObject()
                    .put("case_ulid", caseId)
                    .put("recency_window_ms", JSONObject.NULL)
                    .put("max_events", JSONObject.NULL)
                    .toString(),
            ).getOrNull()
            // The case type falls back to "visit" when the case cannot be read. The current time
            // is used as the start only when no visit supplies a positive timestamp.
            val parsed = parseTimeline(raw, StorageRepository.getCase(caseId).getOrNull()?.caseType ?: "visit", System.currentTimeMillis())
            withContext(Dispatchers.Main) {
                header = parsed.first
                members = parsed.second
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.bg)
            .padding(contentPadding),
    ) {
        // Save writes nothing itself, because each row was stored when its form was submitted; it
        // only confirms and leaves.
        OhdTopBar(
            title = "Encounter",
            onBack = onBack,
            action = TopBarAction("Save", { onToast("Encounter saved"); onBack() }),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            header?.let { LockedHeader(it) }

            for (section in SECTIONS) {
                // Sections with one form skip the chooser. forms.first() cannot fail as long as
                // formsFor returns a non-empty list for every section.
                OhdSectionHeader(
                    title = section.title,
                    onAdd = {
                        val forms = formsFor(section)
                        if (forms.size > 1) chooserFor = section else formFor = forms.first()
                    },
                )
                // filter keeps the timeline's order, so rows within a group appear in the order
                // the tool returned them.
                val rows = members.filter { it.section == section }
                if (rows.isEmpty()) {
                    Text(
                        text = "None yet.",
                        color = OhdColors.muted,
                        fontSize = 13.sp,
                        fontFamily = ohdBody,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    )
                } else {
                    rows.forEach { m ->
                        OhdValueRow(
                            label = m.label,
                            hint = m.sub,
                            value = m.value,
                            meta = m.meta,
                            origin = m.eventType,
                            // Tapping an event opens it for editing; free-text
                            // imports (no form) are read-only.
                            onClick = m.def?.let { def -> { editing = m } },
                        )
                        // Attach is offered only on notes that have a stored ulid, since the
                        // picked file is linked to that ulid.
                        if (section == Section.NOTE && m.ulid.isNotBlank()) {
                            Text(
                                text = "+ Attach file",
                                color = OhdColors.red,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.W600,
                                fontFamily = ohdBody,
                                modifier = Modifier
                                    .padding(start = 16.dp, top = 2.dp, bottom = 6.dp)
                                    .clickable {
                                        // The target has to be set before launch because the
                                        // result callback reads it.
                                        attachTarget = m.ulid
                                        filePicker.launch(
                                            arrayOf("application/pdf", "image/*"),
                                        )
                                    },
                            )
                        }
                    }
                }
            }

            // An empty box whose 24 dp padding on every side leaves 48 dp of space under the last
            // group.
            Box(Modifier.padding(24.dp))
        }
    }

    // Multi-form chooser for sections with several forms.
    val chooser = chooserFor
    // Copying into a local lets the null check smart-cast. A pick closes the chooser and opens the
    // chosen form in the same step.
    if (chooser != null) {
        FormChooserSheet(
            title = "Add ${chooser.title.lowercase()}",
            forms = formsFor(chooser),
            onDismiss = { chooserFor = null },
            onPick = { chooserFor = null; formFor = it },
        )
    }

    // Add mode passes no initial values and no delete action, so the sheet starts empty.
    formFor?.let { def ->
        FormSheet(
            def = def,
            caseUlid = caseId,
            onDismiss = { formFor = null },
            onSubmit = ::execute,
        )
    }

    // Edit mode prefills from the row's saved channels and offers delete. Rows only set editing
    // when they have a form, and the null check here covers the nullable type.
    editing?.let { m ->
        val def = m.def
        if (def != null) {
            FormSheet(
                def = def,
                caseUlid = caseId,
                onDismiss = { editing = null },
                onSubmit = ::execute,
                initial = m.initial,
                onDelete = { removeMember(m) },
            )
        }
    }
}

/** The locked header: case type and practitioner, their specialty and facility, and the start. */
internal data class Header(val title: String, val sub: String, val meta: String)

/**
 * Draws the header as a bordered card with a lock icon marking it read-only. A blank sub or meta
 * line is left out rather than drawn empty.
 */
@Composable
private fun LockedHeader(h: Header) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(OhdColors.bgElevated, shape)
            .border(1.dp, OhdColors.lineSoft, shape)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text all the width left over, which keeps the lock icon at the end
        // of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(h.title, color = OhdColors.ink, fontSize = 15.sp, fontWeight = FontWeight.W600, fontFamily = ohdBody)
            if (h.sub.isNotBlank()) Text(h.sub, color = OhdColors.muted, fontSize = 12.sp, fontFamily = ohdBody)
            if (h.meta.isNotBlank()) Text(h.meta, color = OhdColors.muted, fontSize = 12.sp, fontFamily = ohdBody)
        }
        Icon(OhdIcons.Lock, contentDescription = "Locked", tint = OhdColors.muted, modifier = Modifier.size(18.dp))
    }
}

/**
 * Asks the content provider for the document's display name. If the query throws, gives no cursor,
 * has no row or holds a null name, the result falls back to the URI's last path segment, which can
 * itself be null.
 */
internal fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? =
    runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment
// ----------------------------------------------------------------------------
// Timeline / form mapping
// ----------------------------------------------------------------------------

/** Map an event_type to its inline section, or null to skip (visit/unmapped). */
private fun sectionFor(type: String): Section? = when {
    // Visits get no section because parseTimeline handles them before calling this.
    type == "clinical.visit" -> null
    type == "clinical.prescription" || type.startsWith("medication.") -> Section.MEDICATIONS
    // This test must come before the profile. prefix, because when takes the first match;
    // otherwise conditions would be listed as facts.
    type == "profile.condition" -> Section.DIAGNOSES
    type.startsWith("profile.") -> Section.FACTS
    type.startsWith("measurement.") -> Section.MEASUREMENTS
    type.startsWith("symptom.") -> Section.SYMPTOMS
    else -> null
}

/** Resolve the form for an event, preferring the saved channels' label (symptoms). */
private fun resolveForm(type: String, ch: JSONObject?): FormDef? = when {
    type == "clinical.visit" -> FormCatalog.NOTE
    type == "clinical.prescription" || type.startsWith("medication.") -> FormCatalog.MEDICATION
    type == "profile.condition" -> FormCatalog.DIAGNOSIS
    type.startsWith("profile.") -> FormCatalog.FACT
    // Uses the catalogue measurement form with the same event type; with no match the form is null
    // and the row cannot be tapped.
    type.startsWith("measurement.") -> FormCatalog.MEASUREMENTS.find { it.eventType == type }
    type.startsWith("symptom.") -> {
        // For example, a symptom.joint_pain event whose channels have no label builds the symptom
        // form named "Joint pain".
        val name = ch?.optString("label", "")?.takeIf { it.isNotBlank() } ?: prettyMember(type)
        FormCatalog.symptom(name)
    }
    else -> null
}

/** A member's prefill map from its saved channels, keyed by form fields. */
private fun initialFrom(def: FormDef, ch: JSONObject?): Map<String, String> =
    def.fields.associate { f ->
        f.key to (ch?.opt(f.path)?.takeIf { it != JSONObject.NULL }?.toString() ?: "")
    }

/**
 * Parse the `get_case_timeline` envelope into an optional [Header] (built from
 * the case-opening visit) and the editable/viewable [Member] rows.
 */
internal fun parseTimeline(raw: String?, caseType: String, fallbackStartMs: Long): Pair<Header?, List<Member>> {
    // A missing payload gives no header and no rows.
    if (raw == null) return null to emptyList()
    // Any parse error anywhere drops the whole result to no header and no rows, not a partial
    // list.
    return runCatching {
        val root = JSONObject(raw)
        val events = root.optJSONArray("events") ?: return null to emptyList()
        var opening: String? = null
        var openingSub = ""
        var earliest: Long? = null
        val out = mutableListOf<Member>()

        for (i in 0 until events.length()) {
            // Entries that are not objects are skipped.
            val e = events.optJSONObject(i) ?: continue
            val type = e.optString("event_type", "")
            val ch = e.optJSONObject("channels")
            val ulid = e.optString("ulid", "")
            // ts_ms is preferred and timestamp_ms is the fallback. When neither exists the value
            // is 0, which is never taken as the start.
            val ts = e.optLong("ts_ms", e.optLong("timestamp_ms", 0L))
            if (type == "clinical.visit") {
                // Only the first visit that names a practitioner sets the title, and the subtitle
                // likewise comes from the first visit with a specialty or facility. For example,
                // specialty "Cardiology" with no facility gives "Cardiology".
                if (opening == null) opening = ch?.optString("practitioner_name", "")?.takeIf { it.isNotBlank() }
                if (openingSub.isBlank()) {
                    openingSub = listOfNotNull(
                        ch?.optString("specialty", "")?.takeIf { it.isNotBlank() },
                        ch?.optString("facility", "")?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                }
                // The start is the timestamp of the first visit in array order that has a positive
                // one.
                if (earliest == null && ts > 0L) earliest = ts
                // The case-opening visit's note is an editable inline note row.
                ch?.optString("note", "")?.takeIf { it.isNotBlank() }?.let { note ->
                    out += Member(
                        ulid = ulid,
                        section = Section.NOTE,
                        eventType = type,
                        label = note,
                        sub = "OHD · note form",
                        value = null,
                        meta = clock(ts),
                        def = FormCatalog.NOTE,
                        initial = mapOf("note" to note),
                    )
                }
                // Visits never reach the section mapping below.
                continue
            }
            // Event types with no section produce no row.
            val section = sectionFor(type) ?: continue
            val def = resolveForm(type, ch)
            // Label priority is the name, then medication_name, then label channel, then the
            // form's name, then the prettified type. For example, a measurement.heart_rate event
            // with no such channels and no matching form shows "Heart rate".
            val label = ch?.let { c ->
                listOf("name", "medication_name", "label")
                    .firstNotNullOfOrNull { k -> c.optString(k, "").takeIf { it.isNotEmpty() } }
            } ?: def?.name ?: prettyMember(type)
            val init = def?.let { initialFrom(it, ch) } ?: emptyMap()
            // The form's preview of the prefill comes first. A blank preview, or no form at all,
            // falls back to the raw value channel.
            val value = def?.preview?.invoke(init)?.takeIf { it.isNotBlank() }
                ?: ch?.optString("value", "")?.takeIf { it.isNotBlank() }
            out += Member(
                ulid = ulid,
                section = section,
                eventType = type,
                label = label,
                sub = def?.let { "OHD · ${it.name.lowercase()} form" },
                value = value,
                meta = clock(ts),
                def = def,
                initial = init,
            )
        }

        // The fallback is the current time passed in by the caller.
        val start = earliest ?: fallbackStartMs
        // For example, case type "specialist_consult" with no practitioner gives the title
        // "Specialist consult", and a practitioner name is appended after " · ". The meta line
        // reads like "Started 09:15 · running 1 h 05 min".
        val header = Header(
            title = listOfNotNull(prettyCaseType(caseType), opening).joinToString(" · "),
            sub = openingSub,
            meta = "Started ${clock(start)} · running ${fmtElapsed(start)}",
        )
        // toList hands out a read-only copy of the builder list.
        header to out.toList()
    }.getOrDefault(null to emptyList())
}

/**
 * Shows only 24-hour hours and minutes in the device's default time zone, with no date.
 */
private fun clock(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/** Time since [startMs], e.g. "45 min" or "2 h 05 min". */
private fun fmtElapsed(startMs: Long): String {
    // A start in the future clamps to "0 min". At exactly 60 minutes the second form applies,
    // giving "1 h 00 min".
    val min = ((System.currentTimeMillis() - startMs) / 60_000L).coerceAtLeast(0L)
    return if (min < 60) "$min min" else "${min / 60} h %02d min".format(min % 60)
}

/**
 * Known types get fixed wording, and "clinic_visit" and "visit" both read "Visit". Anything else
 * has its underscores replaced and its first letter capitalised, so "day_surgery" becomes "Day
 * surgery".
 */
private fun prettyCaseType(t: String): String = when (t) {
    "hospital_admission" -> "Hospital admission"
    "clinic_visit", "visit" -> "Visit"
    "specialist_consult" -> "Specialist consult"
    "consult" -> "Consult"
    "emergency" -> "Emergency"
    "case" -> "Record"
    else -> t.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }
}

/**
 * Keeps the text after the last dot and capitalises only its first letter, so
 * "measurement.heart_rate" becomes "Heart rate".
 */
private fun prettyMember(t: String): String =
    t.substringAfterLast('.').replace('_', ' ').replaceFirstChar { it.uppercase() }
