/*
 * Shows one event for editing, with its time and channel values as text fields and its correlated
 * events as read-only rows. The edits live in state remembered per event. Save parses the time,
 * then saveCorrection runs on the IO dispatcher with the edited pairs. supersedeEvent writes a new
 * event from the original plus the parsed values. Only after that write succeeds does it delete
 * the original through the `delete_event` tool. OhdScalar.text and the per-kind parsing in
 * supersedeEvent must stay in step, so that an unchanged field reads back as the same value.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.OhdEvent
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.PutEventOutcome
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdField
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdMono
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * One event: its time and channel values as editable fields, its correlated children below.
 * Save writes a correction that supersedes the event; Delete removes it.
 */
@Composable
fun EditEventScreen(
    event: OhdEvent?,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onSave: (String) -> Unit,
    onToast: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Edit event", onBack = onBack)
        // With no event, only the bar and message show; the early return skips all state below.
        if (event == null) {
            Text("Event not found", Modifier.padding(16.dp), color = OhdColors.Muted, fontFamily = OhdBody)
            return@Column
        }
        // Minutes-only text of the stored time, kept per event so Save can tell whether the field
        // was touched.
        val originalTime = remember(event) { timeFormat().format(Date(event.timestampMs)) }
        var time by remember(event) { mutableStateOf(originalTime) }
        // Pairs of channel path and text in the order of event.channels; supersedeEvent matches
        // them back by position, not by path.
        val edited = remember(event) { mutableStateOf(event.channels.map { it.path to it.scalar.text() }) }
        var children by remember(event) { mutableStateOf(CorrelatedChildren(emptyList(), emptyList())) }
        // Loads the correlated events once per event, off the main thread; until then both lists
        // are empty and no section shows.
        LaunchedEffect(event) {
            val (nutrition, composition) = withContext(Dispatchers.IO) { loadCorrelations(event) }
            children = CorrelatedChildren(nutrition, composition)
        }
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(event.eventType, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdMono)
            OhdField("Time", time, { time = it }, placeholder = "yyyy-MM-dd HH:mm")
            // Each edit copies the list and swaps pair i, so the assignment of a new list is what
            // makes the state notice the change.
            edited.value.forEachIndexed { i, (path, value) ->
                OhdField(path, value, { v -> edited.value = edited.value.toMutableList().also { it[i] = path to v } })
            }
            for ((title, list) in listOf("Nutrition" to children.nutrition, "Composition" to children.composition)) {
                if (list.isEmpty()) continue
                OhdSectionHeader(title)
                list.forEach { c ->
                    OhdValueRow(label = c.eventType, value = c.channels.joinToString(" · ") { it.scalar.text() })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdButton("Delete", {
                    scope.launch(Dispatchers.IO) { deleteEvent(event, onSave, onBack, onToast) }
                }, Modifier.weight(1f), OhdButtonVariant.Destructive)
                OhdButton("Save", {
                    // The unchanged text keeps the exact original time; the text shows minutes only.
                    val ts = if (time == originalTime) event.timestampMs else runCatching { timeFormat().parse(time.trim())?.time }.getOrNull()
                    // A time that doesn't parse, such as minute 61 under the strict format,
                    // arrives as null, and supersedeEvent turns it into a failure message.
                    scope.launch(Dispatchers.IO) { saveCorrection(event, edited, ts, onSave, onBack, onToast) }
                }, Modifier.weight(1f))
            }
        }
    }
}

/**
 * isLenient = false rejects out-of-range fields instead of rolling them over, so 25:00 is an error
 * rather than 01:00 of the next day.
 */
private fun timeFormat() = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).apply { isLenient = false }

/**
 * Gives each kind's editable text; an enum value appears as its ordinal number, which
 * supersedeEvent parses back with toIntOrNull.
 */
private fun OhdScalar.text(): String = when (this) {
    is OhdScalar.Real -> v.toString()
    is OhdScalar.Int -> v.toString()
    is OhdScalar.Bool -> v.toString()
    is OhdScalar.Text -> v
    is OhdScalar.EnumOrdinal -> ordinal.toString()
}

/** The live event [ulid] of any type, or null. */
fun findEventByUlid(ulid: String): OhdEvent? =
    StorageRepository.queryEvents(EventFilter(visibility = EventVisibility.All)).getOrNull()?.firstOrNull { it.ulid == ulid }

/** The other events sharing [original]'s correlation id: `nutrition.*` ones first, the rest second. */
internal fun loadCorrelatedChildren(original: OhdEvent): Pair<List<OhdEvent>, List<OhdEvent>> {
    // Without a correlation id there is nothing to match, so no query is made.
    val cid = original.correlationId ?: return emptyList<OhdEvent>() to emptyList()
    // Reads events of every visibility and filters in memory; a failed query counts as no
    // children.
    return StorageRepository.queryEvents(EventFilter(visibility = EventVisibility.All)).getOrNull().orEmpty()
        .filter { it.correlationId == cid && it.ulid != original.ulid }
        .partition { it.eventType.startsWith("nutrition.") }
}

/**
 * The result of a save: Saved, or Failed with a message meant for the user.
 */
internal sealed interface SaveOutcome {
    object Saved : SaveOutcome
    data class Failed(val message: String) : SaveOutcome
}

/**
 * Writes [original] again with the [edited] channel values (each read as the kind it had) at
 * [parsedTs], then deletes the original, which storage keeps for audit. A value that does not
 * read as its kind, or a null time, fails before anything is written.
 */
internal fun supersedeEvent(original: OhdEvent, edited: List<Pair<String, String>>, parsedTs: Long?): SaveOutcome {
    val ts = parsedTs ?: return SaveOutcome.Failed("Time must read yyyy-MM-dd HH:mm")
    // zip pairs the edits with the original channels by position and stops at the shorter list;
    // the original path is kept.
    val channels = original.channels.zip(edited).map { (old, new) ->
        val v = new.second.trim()
        // Each value is read as the kind the channel already had: "72,5" in a Real channel becomes
        // 72.5, Bool takes only "true" or "false", and Text accepts anything.
        val scalar = when (old.scalar) {
            is OhdScalar.Real -> v.replace(',', '.').toDoubleOrNull()?.let { OhdScalar.Real(it) }
            is OhdScalar.Int -> v.toLongOrNull()?.let { OhdScalar.Int(it) }
            is OhdScalar.Bool -> v.toBooleanStrictOrNull()?.let { OhdScalar.Bool(it) }
            is OhdScalar.Text -> OhdScalar.Text(v)
            is OhdScalar.EnumOrdinal -> v.toIntOrNull()?.let { OhdScalar.EnumOrdinal(it) }
        } ?: return SaveOutcome.Failed("${old.path}: \"$v\" is not a valid value")
        EventChannelInput(old.path, scalar)
    }
    // All other fields are copied from the original, correlationId included, so the correlated
    // events still group with the new one.
    val input = EventInput(
        timestampMs = ts,
        durationMs = original.durationMs,
        eventType = original.eventType,
        channels = channels,
        source = original.source,
        notes = original.notes,
        topLevel = original.topLevel,
        payloadJson = original.payloadJson,
        correlationId = original.correlationId,
    )
    val outcome = StorageRepository.putEvent(input).getOrElse { return SaveOutcome.Failed(it.message ?: "Couldn't save") }
    if (outcome is PutEventOutcome.Error) return SaveOutcome.Failed(outcome.message)
    // The original is deleted only after the new event is stored; if the delete fails, Failed is
    // returned while the new event already exists.
    return StorageRepository.executeToolJson("delete_event", JSONObject().put("ulid", original.ulid).toString())
        .fold({ SaveOutcome.Saved }, { SaveOutcome.Failed(it.message ?: "Couldn't replace the original") })
}
