/*
 * Lists the user's care cases, open ones first, and lets one card at a time expand to show a
 * case's timeline and actions. CasesScreen keeps its state itself: the list, the single expanded
 * case and the case being shared. Bumping refreshTick reloads the list off the main thread.
 * CaseCard loads a case's detail and timeline only while it is open. loadTimeline turns the
 * `get_case_timeline` tool's JSON into TimelineItem rows. Force close and grant issuing run on the
 * IO dispatcher and are handed refreshTick, the key that drives the reload.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.CaseDetail
import com.velnomex.connect.data.CaseSummary
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdCard
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.screens.shares.ScopeEditor
import com.velnomex.connect.ui.screens.shares.groupEventTypes
import com.velnomex.connect.ui.screens.shares.rememberScopeState
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Care: the cases (visits and other encounters), open ones first. A card opens to the case's
 * timeline; an open case can be continued in the composer or force-closed, and any case can be
 * shared after the fact through a retrospective grant.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CasesScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onRecordVisit: () -> Unit,
    onOpenEncounter: (String) -> Unit,
    onOpenComposer: (String) -> Unit,
) {
    // Tied to this composable, so jobs launched from the buttons are cancelled if the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val cases = remember { mutableStateOf<List<CaseSummary>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // A counter used only as a LaunchedEffect key; any new value reruns the load below.
    val refreshTick = remember { mutableStateOf(0) }
    // The ulid of the one expanded card, or null, so opening a card closes whichever was open.
    val expanded = remember { mutableStateOf<String?>(null) }
    // The case whose share sheet is showing; null hides the sheet.
    val retroFor = remember { mutableStateOf<CaseSummary?>(null) }

    // Runs on entry and again whenever refreshTick changes; casesScreenLoad is handed both the
    // list and the error state.
    LaunchedEffect(refreshTick.value) {
        withContext(Dispatchers.IO) { casesScreenLoad(cases, error) }
    }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Care", onBack = onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
            error.value?.let { Text(it, color = OhdColors.Red, fontSize = 13.sp, fontFamily = OhdBody, modifier = Modifier.padding(16.dp)) }
            // The empty hint is held back while an error shows, so a failed load doesn't also
            // claim there are no cases.
            if (cases.value.isEmpty() && error.value == null) {
                Text("No cases yet. Record a visit to start one.", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody, modifier = Modifier.padding(16.dp))
            }
            // Open cases sort first because false (endedAtMs null) orders before true, then newest
            // start first within each group: open cases started at 10 and 20 and a closed one
            // started at 30 come out as 20, 10, 30.
            cases.value.sortedWith(compareBy<CaseSummary> { it.endedAtMs != null }.thenByDescending { it.startedAtMs }).forEach { c ->
                CaseCard(
                    case = c,
                    open = expanded.value == c.ulid,
                    onToggle = { expanded.value = if (expanded.value == c.ulid) null else c.ulid },
                    onOpenEncounter = onOpenEncounter,
                    onOpenComposer = onOpenComposer,
                    onForceClose = { scope.launch(Dispatchers.IO) { casesScreenForceClose(c, "Closed from Care", refreshTick) } },
                    onIssueGrant = { retroFor.value = c },
                )
            }
        }
        OhdButton("Record a visit", onRecordVisit, Modifier.fillMaxWidth().padding(16.dp))
    }

    // The sheet's own state lives inside this let, so label, event types and scope choices are
    // dropped when retroFor goes null and start fresh for the next case shared.
    retroFor.value?.let { target ->
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val label = remember { mutableStateOf("") }
        val eventTypes = remember { mutableStateOf<List<String>>(emptyList()) }
        // Keyed on Unit, so event types load once per opening of the sheet, off the main thread.
        LaunchedEffect(Unit) { eventTypes.value = withContext(Dispatchers.IO) { loadEventTypes() } }
        val state = rememberScopeState()
        // On dismiss, retroFor is cleared only after casesScreenHideSheet returns, since clearing
        // it removes the sheet from composition.
        ModalBottomSheet(
            onDismissRequest = { scope.launch { casesScreenHideSheet(sheetState); retroFor.value = null } },
            sheetState = sheetState,
            containerColor = OhdColors.Bg,
        ) {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Share this case", color = OhdColors.Ink, fontSize = 18.sp, fontWeight = FontWeight.W700, fontFamily = OhdBody)
                OhdInput(label.value, { label.value = it }, placeholder = "Who is it for?")
                ScopeEditor(groupEventTypes(eventTypes.value), state)
                OhdButton(
                    label = "Issue grant",
                    onClick = {
                        val input = state.toGrantInput(label.value.trim(), "user", null, System.currentTimeMillis())
                        scope.launch(Dispatchers.IO) { casesScreenIssueGrant(target, input, sheetState, retroFor, refreshTick) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = label.value.isNotBlank(),
                )
            }
        }
    }
}

/** A case's card; opened, it loads the case and its timeline and offers the case's actions. */
@Composable
private fun CaseCard(
    case: CaseSummary,
    open: Boolean,
    onToggle: () -> Unit,
    onOpenEncounter: (String) -> Unit,
    onOpenComposer: (String) -> Unit,
    onForceClose: () -> Unit,
    onIssueGrant: () -> Unit,
) {
    OhdCard {
        Column(Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
            // Without a label, the case type is shown with spaces and a capital: "emergency_visit"
            // becomes "Emergency visit".
            Text(case.label ?: case.caseType.replace('_', ' ').replaceFirstChar { it.uppercase() }, color = OhdColors.Ink, fontSize = 15.sp, fontWeight = FontWeight.W600, fontFamily = OhdBody)
            Text(
                "Started ${stamp(case.startedAtMs)} · " + (case.endedAtMs?.let { "closed ${stamp(it)}" } ?: "open"),
                color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody,
            )
        }
        if (open) {
            // Starts as the summary itself (a CaseSummary is accepted as a CaseDetail) until
            // caseCardLoad replaces it. These remembers sit inside if (open), so closing the card
            // discards them and reopening loads again.
            val detail = remember { mutableStateOf<CaseDetail>(case) }
            val loadError = remember { mutableStateOf<String?>(null) }
            val timeline = remember { mutableStateOf<List<TimelineItem>>(emptyList()) }
            LaunchedEffect(case) { withContext(Dispatchers.IO) { caseCardLoad(case, detail, loadError, timeline) } }
            loadError.value?.let { Text(it, color = OhdColors.Red, fontSize = 12.sp, fontFamily = OhdBody) }
            // The list starts empty, so this hint also shows until the timeline arrives.
            if (timeline.value.isEmpty()) Text("Nothing recorded in this case.", color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
            timeline.value.forEach { t ->
                OhdListItem(
                    primary = t.sub ?: t.eventType.substringAfter('.').replace('_', ' '),
                    secondary = listOfNotNull(t.groupKey, t.value).joinToString(" · "),
                    trailing = stamp(t.tsMs),
                    onClick = { onOpenEncounter(t.ulid) },
                )
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Checks the loaded detail rather than the summary, so Continue and Force close
                // hide once the detail carries an end time.
                if (detail.value.endedAtMs == null) {
                    OhdButton("Continue", { onOpenComposer(case.ulid) }, Modifier.weight(1f))
                    OhdButton("Force close", onForceClose, Modifier.weight(1f), OhdButtonVariant.Destructive)
                }
                OhdButton("Share", onIssueGrant, Modifier.weight(1f), OhdButtonVariant.Ghost)
            }
        }
    }
}

/** The case's events from `get_case_timeline`, oldest first; empty when it can't be read. */
internal fun loadTimeline(caseUlid: String): List<TimelineItem> {
    // A failed tool call becomes null here, and the next line turns that into an empty list, as it
    // does for unparseable JSON or a missing events array.
    val raw = StorageRepository.executeToolJson("get_case_timeline", JSONObject().put("case_ulid", caseUlid).toString()).getOrNull()
    val events = raw?.let { runCatching { JSONObject(it).optJSONArray("events") }.getOrNull() } ?: return emptyList()
    // Entries that aren't JSON objects are skipped, and the rest keep the array's order.
    return (0 until events.length()).mapNotNull { i -> events.optJSONObject(i) }.map { e ->
        val type = e.optString("event_type")
        val ch = e.optJSONObject("channels")
        // groupKey is the type before its first dot, or the whole type if it has none; tsMs is 0
        // when ts_ms is missing.
        TimelineItem(
            ulid = e.optString("ulid"),
            eventType = type,
            groupKey = type.substringBefore('.'),
            sub = ch?.let { c -> listOf("name", "medication_name", "label", "practitioner_name", "note").firstNotNullOfOrNull { k -> c.optString(k).ifBlank { null } } },
            value = ch?.optString("value")?.ifBlank { null },
            tsMs = e.optLong("ts_ms"),
        )
    }
}

/**
 * Day, short month and 24-hour time in the device locale and time zone, with no year; a fresh
 * SimpleDateFormat is built on each call.
 */
private fun stamp(ms: Long): String = SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(ms))
