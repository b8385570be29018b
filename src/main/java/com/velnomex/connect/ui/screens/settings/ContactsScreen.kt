/*
 * Lists, adds, edits and removes the user's medical contacts by sending JSON to
 * StorageRepository.executeToolJson under the "list_contacts", "record_contact" and
 * "remove_contact" tool names. ContactsScreen holds the loaded list and a refresh counter: each
 * write runs on the IO dispatcher and then bumps the counter, which relaunches the effect that
 * reloads the list through loadContacts. AddContactSheet serves both adding and editing and hands
 * its trimmed field values back through onAdd, and the screen passes them on to createContact.
 * Icon and colour are stored as plain string keys and turned into visuals by contactIcon and
 * contactColor.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manage your medical contacts (people and organizations). Each renders as a
 * colour-and-icon row; you can add, edit (tap a row to change its
 * icon/colour/kind) and remove them.
 */

val CONTACT_ICONS = listOf("heart", "shield", "activity", "bell", "pill", "thermometer", "file")
/**
 * Hex strings offered in the colour picker; the first entry is also the default colour used by
 * loadContacts, createContact and the sheet.
 */
val CONTACT_COLORS = listOf("#DB2777", "#2563EB", "#0D9488", "#7C3AED", "#E11D2A", "#B57500", "#1F8E4A")

/**
 * Maps a stored icon key to a vector; "heart" and any unknown key both fall through to the
 * heart-pulse icon, so a bad key still draws something.
 */
fun contactIcon(key: String): ImageVector = when (key) {
    "shield" -> OhdIcons.shield
    "activity" -> OhdIcons.activity
    "bell" -> OhdIcons.bell
    "pill" -> OhdIcons.pill
    "thermometer" -> OhdIcons.thermometer
    "file" -> OhdIcons.fileText
    else -> OhdIcons.heartPulse
}

/**
 * parseColor throws on malformed input such as "#12", and runCatching turns that into the FormRose
 * fallback, so a stored colour can never break rendering.
 */
fun contactColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(OhdColors.FormRose)

@Composable
fun ContactsScreen(
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Scope used to launch the IO writes from the sheet and dialog callbacks; it is tied to this
    // composable and is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<Contact>>(emptyList()) }
    // Counter whose only job is to key the LaunchedEffect below; each increment after a write
    // forces a fresh load.
    var refresh by remember { mutableStateOf(0) }
    var addOpen by remember { mutableStateOf(false) }
    // Contact currently open in the edit sheet; null means no edit sheet is shown.
    var editing by remember { mutableStateOf<Contact?>(null) }
    // Contact waiting for delete confirmation; set only from the edit sheet's delete action.
    var confirmDelete by remember { mutableStateOf<Contact?>(null) }

    // Runs once on first composition (refresh = 0) and again on every refresh change; the read
    // happens on the IO dispatcher and the result replaces the whole list.
    LaunchedEffect(refresh) {
        contacts = withContext(Dispatchers.IO) { loadContacts() }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding),
    ) {
        OhdTopBar(title = "Contacts", onBack = onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
        ) {
            Text(
                "People you deal with — doctors, clinics. Pick them on a visit (specialty & facility auto-fill) and attach them to a share.",
                color = OhdColors.Muted, fontSize = 13.sp, fontFamily = ohdBody,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            OhdSectionHeader(
                title = "Your contacts",
                onAdd = { addOpen = true },
            )
            // An empty list covers both "no contacts" and a failed or unparsable load, because
            // loadContacts returns an empty list in all of those cases.
            if (contacts.isEmpty()) {
                Text("None yet.", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = ohdBody,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            } else {
                // The meta line joins the non-blank parts with " · ". For example, a person with
                // specialty "Cardiology", blank affiliation and facility, and phone "123" shows
                // "Cardiology · 123". An organization shows "Organization" in place of its
                // specialty. If every part is blank, ifEmpty gives null.
                contacts.forEach { c ->
                    OhdValueRow(
                        label = c.name,
                        meta = listOf(
                            if (c.kind == "organization") "Organization" else c.specialty,
                            c.affiliation, c.facility, c.phone,
                        ).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { null },
                        iconVec = contactIcon(c.icon),
                        iconBg = contactColor(c.color),
                        onClick = { editing = c },
                    )
                }
            }
        }
    }

    // The add sheet has no existing contact, so createContact is sent without a fact_id.
    if (addOpen) {
        AddContactSheet(
            onDismiss = { addOpen = false },
            onAdd = { name, kind, affiliation, specialty, facility, phone, icon, color ->
                addOpen = false
                scope.launch(Dispatchers.IO) {
                    // The parameter order differs from the onAdd lambda (kind and affiliation come
                    // after phone), so the arguments are mapped here by position.
                    createContact(name, specialty, facility, phone, kind, affiliation, icon, color, factId = null)
                    refresh++
                }
            },
        )
    }

    // Editing reuses the same sheet, prefilled from the tapped contact. Clearing editing removes
    // the sheet from composition, so the sheet's remembered fields start fresh the next time it
    // opens.
    editing?.let { c ->
        AddContactSheet(
            existing = c,
            onDismiss = { editing = null },
            onAdd = { name, kind, affiliation, specialty, facility, phone, icon, color ->
                editing = null
                scope.launch(Dispatchers.IO) {
                    // Passing the contact's factId puts the same fact_id into the record_contact
                    // body, which is the only thing that separates an edit from an add here.
                    createContact(name, specialty, facility, phone, kind, affiliation, icon, color, factId = c.factId)
                    refresh++
                }
            },
            onDelete = {
                editing = null
                confirmDelete = c
            },
        )
    }

    // Confirmation is a separate dialog. The edit sheet clears editing before setting this, so the
    // sheet and the dialog are never shown together.
    confirmDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { confirmDelete = null },
            title = { Text("Delete ${c.name}?") },
            text = { Text("This contact will be removed.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = null
                    scope.launch(Dispatchers.IO) {
                        // The result of the remove call is ignored; the list is reloaded either
                        // way, and the reload shows whatever the store now holds.
                        StorageRepository.executeToolJson(
                            "remove_contact",
                            org.json.JSONObject().put("fact_id", c.factId).toString(),
                        )
                        refresh++
                    }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = null }) { Text("Cancel") } },
        )
    }
}

/**
 * Returns an empty list when the tool call yields no value, when the JSON fails to parse, or when
 * there is no "contacts" array. The inner return inside runCatching exits loadContacts directly.
 */
fun loadContacts(): List<Contact> {
    // getOrNull turns a failed tool result into null, which leads to the early empty return.
    val raw = StorageRepository.executeToolJson("list_contacts", "{}").getOrNull() ?: return emptyList()
    return runCatching {
        val json = org.json.JSONObject(raw)
        val arr = json.optJSONArray("contacts") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries with a missing or empty name are dropped rather than shown as blank rows.
            val name = o.optString("name", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // A missing fact_id falls back to the name, so such a contact is later edited or
            // removed using its name as the id. The ifEmpty calls make an empty icon or colour
            // string fall back to the defaults, just as a missing key does.
            Contact(
                factId = o.optString("fact_id", name),
                name = name,
                specialty = o.optString("specialty", ""),
                facility = o.optString("facility", ""),
                phone = o.optString("phone", ""),
                kind = o.optString("kind", "person"),
                affiliation = o.optString("affiliation", ""),
                icon = o.optString("icon", "heart").ifEmpty { "heart" },
                color = o.optString("color", "#DB2777").ifEmpty { "#DB2777" },
            )
        }
    }.getOrDefault(emptyList())
}

/**
 * Builds the record_contact body. Name, kind, icon and colour are always written. The optional
 * text fields are written only when non-blank, so a cleared field is left out of the body instead
 * of being sent as an empty string.
 */
fun createContact(
    name: String, specialty: String, facility: String, phone: String,
    kind: String = "person", affiliation: String = "", icon: String = "heart",
    color: String = "#DB2777", factId: String? = null,
) {
    val body = org.json.JSONObject()
        .put("name", name).put("kind", kind).put("icon", icon).put("color", color)
    // fact_id is included only for edits; adds omit it.
    if (factId != null) body.put("fact_id", factId)
    if (affiliation.isNotBlank()) body.put("affiliation", affiliation)
    if (specialty.isNotBlank()) body.put("specialty", specialty)
    if (facility.isNotBlank()) body.put("facility", facility)
    if (phone.isNotBlank()) body.put("phone", phone)
    // The tool result is discarded; callers refresh the list rather than checking for success.
    StorageRepository.executeToolJson("record_contact", body.toString())
}

/**
 * Add or edit a contact. The kind drives the fields: *organization* shows a
 * name, phone, icon and colour; *person* adds specialty, affiliation and facility.
 */
@Composable
private fun AddContactSheet(
    onDismiss: () -> Unit,
    onAdd: (name: String, kind: String, affiliation: String, specialty: String, facility: String, phone: String, icon: String, color: String) -> Unit,
    existing: Contact? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Each field is seeded once from existing (or a default) via remember. Later changes to
    // existing do not reset the fields while the sheet stays composed.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    var kind by remember { mutableStateOf(existing?.kind ?: "person") }
    var affiliation by remember { mutableStateOf(existing?.affiliation ?: "") }
    var specialty by remember { mutableStateOf(existing?.specialty ?: "") }
    var facility by remember { mutableStateOf(existing?.facility ?: "") }
    var phone by remember { mutableStateOf(existing?.phone ?: "") }
    var icon by remember { mutableStateOf(existing?.icon ?: "heart") }
    var color by remember { mutableStateOf(existing?.color ?: "#DB2777") }
    // Derived on every recomposition, so toggling kind at once swaps the button highlight, the
    // name placeholder and the person-only inputs.
    val org = kind == "organization"
    // skipPartiallyExpanded opens the sheet fully, so the scrolling form is not cut off at a
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = OhdColors.Bg, contentColor = OhdColors.Ink) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (existing == null) "Add contact" else "Edit contact",
                color = OhdColors.Ink, fontSize = 18.sp, fontWeight = FontWeight.W700, fontFamily = ohdBody)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OhdButton("Person", onClick = { kind = "person" },
                    variant = if (!org) com.velnomex.connect.ui.components.OhdButtonVariant.Primary else com.velnomex.connect.ui.components.OhdButtonVariant.Ghost)
                OhdButton("Organization", onClick = { kind = "organization" },
                    variant = if (org) com.velnomex.connect.ui.components.OhdButtonVariant.Primary else com.velnomex.connect.ui.components.OhdButtonVariant.Ghost)
            }
            OhdInput(name, { name = it },
                placeholder = if (org) "Name (e.g. Faculty Hospital Ostrava)" else "Name (e.g. Dr. Novák)")
            // Specialty, affiliation and facility inputs appear only for a person. Switching to
            // organization hides them but keeps their typed values in state.
            if (!org) {
                OhdInput(specialty, { specialty = it }, placeholder = "Specialty (optional)")
                OhdInput(affiliation, { affiliation = it }, placeholder = "Affiliation (optional)")
                OhdInput(facility, { facility = it }, placeholder = "Facility (optional)")
            }
            OhdInput(phone, { phone = it }, placeholder = "Phone (optional)")

            OhdSectionHeader("Icon")
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected icon gets a tinted circle and a border in the currently chosen
                // colour, so picking a colour restyles the icon row as well.
                CONTACT_ICONS.forEach { key ->
                    val sel = icon == key
                    Box(
                        modifier = Modifier.size(40.dp)
                            .background(if (sel) contactColor(color).copy(alpha = 0.14f) else OhdColors.LineSoft, CircleShape)
                            .border(if (sel) 2.dp else 0.dp, contactColor(color), CircleShape)
                            .clickable { icon = key },
                        contentAlignment = Alignment.Center,
                    ) { Icon(contactIcon(key), null, modifier = Modifier.size(20.dp), tint = if (sel) contactColor(color) else OhdColors.Muted) }
                }
            }
            OhdSectionHeader("Colour")
            Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is an exact string match against the list. A stored colour that is not
                // in CONTACT_COLORS shows no swatch as selected, though it still tints the icons
                // and preview.
                CONTACT_COLORS.forEach { hex ->
                    val sel = color == hex
                    Box(
                        modifier = Modifier.size(32.dp)
                            .background(contactColor(hex), CircleShape)
                            .border(if (sel) 3.dp else 0.dp, OhdColors.Ink, CircleShape)
                            .clickable { color = hex },
                    )
                }
            }
            OhdSectionHeader("Preview")
            // The preview shows "Name" while the name is blank, and it builds meta from specialty
            // and facility only, unlike the list rows.
            OhdValueRow(label = name.ifBlank { "Name" },
                meta = listOf(specialty, facility).filter { it.isNotBlank() }.joinToString(" · ").ifEmpty { null },
                iconVec = contactIcon(icon), iconBg = contactColor(color))

            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdButton("Cancel", onClick = onDismiss, modifier = Modifier.weight(1f), variant = com.velnomex.connect.ui.components.OhdButtonVariant.Ghost)
                // Save is disabled until the name has non-whitespace text. All text fields are
                // trimmed before they are handed to onAdd. Icon and colour are passed as stored
                // keys.
                OhdButton("Save",
                    onClick = { onAdd(name.trim(), kind, affiliation.trim(), specialty.trim(), facility.trim(), phone.trim(), icon, color) },
                    modifier = Modifier.weight(1f), variant = com.velnomex.connect.ui.components.OhdButtonVariant.Primary,
                    enabled = name.isNotBlank())
            }
            // The delete link appears only when the caller supplies onDelete, which the screen
            // does only in edit mode.
            if (onDelete != null) {
                Text("Delete contact", color = OhdColors.Red, fontSize = 13.sp, fontFamily = ohdBody,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable { onDelete() }.padding(vertical = 8.dp))
            }
            // Empty padded box that adds space below the last control at the bottom of the sheet.
            Box(modifier = Modifier.padding(8.dp))
        }
    }
}
