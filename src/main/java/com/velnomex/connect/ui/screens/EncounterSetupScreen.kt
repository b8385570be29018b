/*
 * Shows a form for choosing an encounter type and, optionally, a contact, then creates the
 * encounter through a storage tool call. EncounterSetupScreen keeps all form state in remembered
 * MutableState holders. It loads contacts once on an IO thread and filters them against the search
 * text on every recomposition. The Start button hands the state holders themselves to start, which
 * builds a JSON input for record_doctor_visit and reports either the returned case_ulid or an
 * error on the main thread. NewContactSheet only collects trimmed fields; the screen saves them
 * with record_contact and then selects the new contact in place.
 */
package com.velnomex.connect.ui.screens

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdTypeTile
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.screens.settings.Contact
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** Encounter type tiles: key, label, icon and accent. */
internal val ENCOUNTER_TYPES = listOf(
    Triple("visit", "Visit", OhdIcons.HeartPulse to OhdColors.Red),
    Triple("emergency", "Emergency", OhdIcons.AlertTriangle to OhdColors.Red),
    Triple("consult", "Consult", OhdIcons.MessageSquare to OhdColors.Red),
    Triple("other", "Other", OhdIcons.FileText to OhdColors.Muted),
)

/**
 * Encounter-setup screen.
 *
 * Pick a type and optionally a contact (the contact supplies specialty +
 * facility), then Start. The primary button calls `record_doctor_visit`.
 * A new contact can be added from a bottom sheet without leaving the screen.
 */
@Composable
fun EncounterSetupScreen(
    onBack: () -> Unit,
    /** Called with the created encounter's case ULID. */
    onStarted: (caseUlid: String) -> Unit,
    onNewContact: () -> Unit,
    onError: (String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Coroutines from start and from the contact save run in this scope, so they are cancelled if
    // the screen leaves composition before they finish.
    val scope = rememberCoroutineScope()

    // Holds one of the ENCOUNTER_TYPES keys; the "visit" default makes the first tile selected
    // when the screen opens.
    val caseType = remember { mutableStateOf("visit") }
    val query = remember { mutableStateOf("") }
    /** `null` = no named practitioner (skip). */
    val picked = remember { mutableStateOf<Contact?>(null) }
    /** Starts true: the encounter is logged without a contact until one is picked. */
    val skip = remember { mutableStateOf(true) }
    // Set by start before its coroutine launches and cleared on the main thread when the call
    // ends; it disables the button and swaps its label.
    val starting = remember { mutableStateOf(false) }
    // Starts empty, so until loading finishes only the Skip row and the New contact row appear
    // under the search box.
    val contacts = remember { mutableStateOf<List<Contact>>(emptyList()) }
    // NewContactSheet is composed only while this is true, so closing the sheet discards its
    // remembered fields and reopening it starts blank.
    val addContactOpen = remember { mutableStateOf(false) }

    // The Unit key runs the load once per entry into composition; the IO work returns here, so the
    // assignment happens on the effect's own context.
    LaunchedEffect(Unit) {
        contacts.value = withContext(Dispatchers.IO) { loadContactsForEncounter() }
    }

    // A blank query keeps every contact. Otherwise only names are matched, as a case-insensitive
    // substring: "nov" matches "Dr. Novák", but specialty and facility are never searched.
    val filtered = contacts.value.filter { c ->
        query.value.isBlank() || c.name.contains(query.value, ignoreCase = true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        OhdTopBar(title = "New encounter", onBack = onBack)

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = "What happened, and with who. Everything else is added inside the encounter.",
                color = OhdColors.Muted,
                fontSize = 13.sp,
                fontFamily = ohdBody,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )

            OhdSectionHeader("Type")
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // chunked(2) turns the four types into two rows of two. Any odd last tile would
                // fill its row alone because of weight(1f).
                ENCOUNTER_TYPES.chunked(2).forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The Triple destructures into the key compared with caseType, the label,
                        // and a Pair that splits into icon and accent.
                        row.forEach { (key, label, iconAndAccent) ->
                            OhdTypeTile(
                                label = label,
                                icon = iconAndAccent.first,
                                selected = caseType.value == key,
                                onClick = { caseType.value = key },
                                accent = iconAndAccent.second,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }

            OhdSectionHeader(title = "With")
            Box(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                OhdInput(
                    value = query.value,
                    onValueChange = { v -> query.value = v },
                    placeholder = "Search contacts…",
                )
            }

            // Skip option
            ContactSelectRow(
                label = "Skip",
                sub = "log without a contact",
                icon = OhdIcons.FileText,
                accent = OhdColors.Muted,
                selected = skip.value,
                onClick = { picked.value = null; skip.value = true },
            )

            // Blank parts are dropped before joining, so there is no dangling separator. A person
            // with specialty "Cardiology" and no facility gets "Cardiology"; an organization with
            // no other data gets "organization".
            filtered.forEach { c ->
                val sub = listOf(c.specialty, c.facility, if (c.kind == "organization") "organization" else "")
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                val icon = if (c.kind == "organization") OhdIcons.Shield else OhdIcons.HeartPulse
                // Rows are matched by factId rather than by object. The skip check keeps every
                // contact row unselected while Skip is chosen, and the two onClick handlers keep
                // picked and skip in step.
                ContactSelectRow(
                    label = c.name,
                    sub = sub,
                    icon = icon,
                    accent = OhdColors.FormRose,
                    selected = !skip.value && picked.value?.factId == c.factId,
                    onClick = { picked.value = c; skip.value = false },
                )
            }

            // New contact entry point: opens the add-contact sheet.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { addContactOpen.value = true }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .background(OhdColors.RedTint, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(imageVector = OhdIcons.UserPlus, contentDescription = null, modifier = Modifier.size(18.dp),
                        tint = OhdColors.Red)
                }
                Text(
                    text = "New contact",
                    color = OhdColors.Red,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.W500,
                    fontFamily = ohdBody,
                )
            }
            Text(
                text = "Specialty and facility come from the contact.",
                color = OhdColors.Muted,
                fontSize = 12.sp,
                fontFamily = ohdBody,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        // The button sits outside the scrolling column, so it stays pinned below the list however
        // long the list grows.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
        ) {
            // The holders are passed rather than their values, so start reads the current type and
            // contact and can reset starting when it finishes.
            OhdButton(
                label = if (starting.value) "Starting…" else "Start encounter",
                onClick = { start(scope, starting, caseType, picked, onError, onStarted) },
                variant = OhdButtonVariant.Primary,
                enabled = !starting.value,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    if (addContactOpen.value) {
        NewContactSheet(
            onDismiss = { addContactOpen.value = false },
            onCreate = { name, kind, specialty, facility, phone ->
                addContactOpen.value = false
                scope.launch(Dispatchers.IO) {
                    // kind and name are always sent. Specialty and facility are sent only for a
                    // person and only when non-blank. This guard matters because the sheet keeps
                    // any specialty typed before the user switches to Organization and still
                    // passes it to onCreate.
                    val input = JSONObject().apply {
                        put("kind", kind)
                        put("name", name)
                        if (kind == "person" && specialty.isNotBlank()) put("specialty", specialty)
                        if (kind == "person" && facility.isNotBlank()) put("facility", facility)
                        if (phone.isNotBlank()) put("phone", phone)
                    }
                    // The returned value is handled as a Result: the success JSON and the failure
                    // exception are each read below.
                    val res = StorageRepository.executeToolJson("record_contact", input.toString())
                    res.getOrNull()?.let { json ->
                        val id = runCatching { JSONObject(json).optString("fact_id", "") }.getOrDefault("")
                        // Any existing entry with the same id is removed before the new one is
                        // appended, so saving again does not duplicate it. The stored fields come
                        // from the form, not from the tool's response.
                        contacts.value = contacts.value.filterNot { it.factId == id } + Contact(
                            factId = id,
                            name = name,
                            kind = kind,
                            specialty = if (kind == "person") specialty else "",
                            facility = if (kind == "person") facility else "",
                            phone = phone,
                        )
                        // Selects the just-appended entry and clears skip, so the new contact
                        // shows as chosen without another tap.
                        picked.value = contacts.value.find { it.factId == id }
                        skip.value = false
                    }
                    // Only failures are reported, and on the main thread; a successful save gives
                    // no message beyond the selection change.
                    res.exceptionOrNull()?.let { e -> withContext(Dispatchers.Main) { onError(e.message ?: "Couldn't save the contact") } }
                }
            },
        )
    }
}

/**
 * Draws one selectable row: an accent-tinted circle with an icon, the label, an optional second
 * line, and a radio-style indicator on the right. The whole row is clickable.
 */
@Composable
private fun ContactSelectRow(
    label: String,
    sub: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    accent: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(OhdColors.Bg)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is drawn in the full accent colour over the same colour at 12% alpha.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(accent.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = OhdColors.Ink, fontSize = 14.sp,
                fontWeight = FontWeight.W500, fontFamily = ohdBody)
            // With a blank sub the row shows the label alone, as for a contact with no specialty,
            // facility or organization tag.
            if (sub.isNotBlank()) {
                Text(text = sub, color = OhdColors.Muted, fontSize = 12.sp, fontFamily = ohdBody)
            }
        }
        // The ring turns red when selected and gets a filled 12dp dot inside; otherwise it is an
        // empty ring in the line colour.
        Box(
            modifier = Modifier
                .size(22.dp)
                .border(1.5.dp, if (selected) OhdColors.Red else OhdColors.Line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(modifier = Modifier.size(12.dp).background(OhdColors.Red, CircleShape))
            }
        }
    }
}

/** Creates the encounter via `record_doctor_visit`; ignored while a start is already running. */
private fun start(
    scope: CoroutineScope,
    starting: MutableState<Boolean>,
    caseType: MutableState<String>,
    picked: MutableState<Contact?>,
    onError: (String) -> Unit,
    onStarted: (String) -> Unit,
) {
    // The button is already disabled while starting, but this guard also catches a second call
    // made before that recomposition happens. The flag is set on the calling thread before the
    // launch.
    if (starting.value) return
    starting.value = true
    scope.launch(Dispatchers.IO) {
        // case_type is always sent. The practitioner fields are added only when a contact is
        // picked, so a Skip start sends case_type alone.
        val input = JSONObject().put("case_type", caseType.value)
        picked.value?.let { c ->
            input.put("practitioner_name", c.name)
            if (c.specialty.isNotBlank()) input.put("specialty", c.specialty)
            if (c.facility.isNotBlank()) input.put("facility", c.facility)
        }
        val res = StorageRepository.executeToolJson("record_doctor_visit", input.toString())
        // caseId is null when the call failed, and empty when the response does not parse or lacks
        // case_ulid.
        val caseId = res.getOrNull()?.let { json ->
            runCatching { JSONObject(json).optString("case_ulid", "") }.getOrDefault("")
        }
        withContext(Dispatchers.Main) {
            // Both null and blank count as failure. A successful call returning "{}" gives caseId
            // "" and no exception, so the fallback text is shown.
            if (caseId.isNullOrBlank()) {
                onError(res.exceptionOrNull()?.message ?: "Couldn't start the encounter")
            } else {
                onStarted(caseId)
            }
            // Cleared after either callback, so the button becomes usable again after an error.
            starting.value = false
        }
    }
}

/**
 * Shows a modal sheet with a Person/Organization toggle and text fields. Save passes the trimmed
 * values to onCreate and does not close the sheet itself; the caller closes it. Cancel and a swipe
 * or outside tap both call onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NewContactSheet(
    onDismiss: () -> Unit,
    onCreate: (name: String, kind: String, specialty: String, facility: String, phone: String) -> Unit,
) {
    val name = remember { mutableStateOf("") }
    // Holds "person" or "organization"; the screen compares these same strings when building the
    // tool input and the contact rows.
    val kind = remember { mutableStateOf("person") }
    val specialty = remember { mutableStateOf("") }
    val facility = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    // Recomputed on each recomposition, so the toggle variants, placeholder and person-only fields
    // follow kind at once.
    val org = kind.value == "organization"

    // Opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OhdColors.Bg,
        contentColor = OhdColors.Ink,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Add contact",
                color = OhdColors.Ink,
                fontSize = 18.sp,
                fontWeight = FontWeight.W700,
                fontFamily = ohdBody,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OhdButton(
                    label = "Person",
                    onClick = { kind.value = "person" },
                    variant = if (!org) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                )
                OhdButton(
                    label = "Organization",
                    onClick = { kind.value = "organization" },
                    variant = if (org) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                )
            }
            OhdInput(
                value = name.value,
                onValueChange = { name.value = it },
                placeholder = if (org) "Name (e.g. Faculty Hospital Ostrava)" else "Name (e.g. Dr. Novák)",
            )
            // Specialty and facility only apply to people.
            if (!org) {
                // These states survive while the fields are hidden for an organization, and they
                // are still passed on Save.
                OhdInput(
                    value = specialty.value,
                    onValueChange = { specialty.value = it },
                    placeholder = "Specialty (optional)",
                )
                OhdInput(
                    value = facility.value,
                    onValueChange = { facility.value = it },
                    placeholder = "Facility (optional)",
                )
            }
            OhdInput(
                value = phone.value,
                onValueChange = { phone.value = it },
                placeholder = "Phone (optional)",
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OhdButton(
                    label = "Cancel",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    variant = OhdButtonVariant.Ghost,
                )
                // Enabled only when the name has at least one non-whitespace character, so the
                // trimmed name sent to onCreate is never empty.
                OhdButton(
                    label = "Save",
                    onClick = {
                        onCreate(
                            name.value.trim(),
                            kind.value,
                            specialty.value.trim(),
                            facility.value.trim(),
                            phone.value.trim(),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    variant = OhdButtonVariant.Primary,
                    enabled = name.value.isNotBlank(),
                )
            }
            // An empty box whose padding adds 16dp of space below the buttons.
            Box(modifier = Modifier.padding(8.dp))
        }
    }
}
