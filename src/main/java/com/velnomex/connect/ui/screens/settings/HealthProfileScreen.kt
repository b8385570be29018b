/*
 * Shows and edits the health profile through the store's JSON tools. ALL_TYPES describes each fact
 * category: the list tool, the reply key, which keys build a row's label, hint and value, the
 * record and remove tools, and the add-dialog fields. Each time refreshTick changes,
 * loadHealthProfile fills a map from list tool to facts, plus the blood type, on IO. Adding or
 * removing runs the matching tool on IO and then bumps the tick so the lists reload. parseFacts
 * turns one list reply into rows.
 */
package com.velnomex.connect.ui.screens.settings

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
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FormEntryKind
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The fact categories of the health profile, each over its list / record / remove tools. */
val ALL_TYPES: List<FactType> = listOf(
    FactType(
        "Blood type", "blood type", "list_blood_types", "blood_types", listOf("group"), { rhSymbol(it["rh"].orEmpty()) },
        emptyList(), "record_blood_type", "remove_blood_type",
        listOf(AddField("group", "Group (A, B, AB, 0)"), AddField("rh", "Rh (positive / negative)")),
        "No blood type recorded.", OhdColors.FormRose, OhdIcons.droplets,
    ),
    FactType(
        "Allergies", "allergy", "list_allergies", "allergies", listOf("allergen"), { it["reaction"].orEmpty() },
        listOf("severity"), "record_allergy", "remove_allergy",
        listOf(AddField("allergen", "Allergen (e.g. penicillin)"), AddField("reaction", "Reaction (optional)"),
            AddField("severity", "Severity (optional)")),
        "No allergies recorded.", OhdColors.FormOrange, OhdIcons.alertTriangle,
    ),
    FactType(
        "Conditions", "condition", "list_conditions", "conditions", listOf("name"), { it["status"].orEmpty() },
        listOf("onset"), "record_condition", "remove_condition",
        listOf(AddField("name", "Condition (e.g. asthma)"), AddField("status", "Status (optional)"),
            AddField("onset", "Since (optional)")),
        "No conditions recorded.", OhdColors.FormPurple, OhdIcons.activity, kind = FormEntryKind.DIAGNOSIS,
    ),
    FactType(
        "Attributes", "attribute", "list_attributes", "attributes", listOf("name"), { "" },
        listOf("value"), "record_attribute", "remove_attribute",
        listOf(AddField("name", "Attribute (e.g. height)"), AddField("value", "Value")),
        "No attributes recorded.", OhdColors.FormTeal, OhdIcons.hash,
    ),
    FactType(
        "Advance directives", "directive", "list_advance_directives", "advance_directives", listOf("kind"),
        { it["notes"].orEmpty() }, emptyList(), "record_advance_directive", "remove_advance_directive",
        listOf(AddField("kind", "Directive (e.g. DNR)"), AddField("notes", "Notes (optional)")),
        "No advance directives recorded.", OhdColors.FormBlue, OhdIcons.fileText,
    ),
    FactType(
        "Care contacts", "contact", "list_contacts", "contacts", listOf("name"),
        { listOf(it["specialty"].orEmpty(), it["facility"].orEmpty()).filter { s -> s.isNotBlank() }.joinToString(" · ") },
        listOf("phone"), "record_contact", "remove_contact",
        listOf(AddField("name", "Name (e.g. Dr. Novák)"), AddField("specialty", "Specialty (optional)"),
            AddField("phone", "Phone (optional)")),
        "No contacts yet.", OhdColors.FormRose, OhdIcons.contact, opensContact = true,
    ),
)

/** Rh factor as its sign: "positive" gives "+", "negative" "−", anything else "". */
fun rhSymbol(rh: String): String = when (rh) {
    "positive" -> "+"
    "negative" -> "\u2212"
    else -> ""
}

/** The rows of a `list_*` reply; entries that are not objects are skipped. */
internal fun parseFacts(arr: JSONArray?, ft: FactType): List<Fact> {
    // A missing array gives an empty list. The screen then shows the category's emptyText under
    // its header.
    if (arr == null) return emptyList()
    return (0 until arr.length()).mapNotNull { i ->
        val o = arr.optJSONObject(i) ?: return@mapNotNull null
        // JSON nulls are dropped so they count as absent, and every other value becomes its
        // toString text. For example, {"group":"A","rh":null} gives raw = {group=A}.
        val raw = o.keys().asSequence().filterNot { o.isNull(it) }.associateWith { o.get(it).toString() }
        // Only keys with non-blank values are joined, in the order the key list gives. Keys that
        // are missing or blank add no separator.
        fun join(keys: List<String>, sep: String) = keys.mapNotNull { raw[it]?.takeIf { v -> v.isNotBlank() } }.joinToString(sep)
        // For a blood type with raw {group=A, rh=positive}: primary is "A", secondary is "+" from
        // rhSymbol, and value is null because valueKeys is empty. factId falls back to "" when the
        // reply has no fact_id.
        Fact(
            factId = raw["fact_id"].orEmpty(),
            primary = join(ft.primaryKeys, " ").ifEmpty { ft.noun },
            secondary = ft.secondary(raw).ifBlank { null },
            value = join(ft.valueKeys, " · ").ifEmpty { null },
            raw = raw,
        )
    }
}

/**
 * Health profile: the blood type and each fact category ([ALL_TYPES]) with its entries. "+ Add"
 * on a category records one through its tool; tapping an entry offers to remove it (a contact
 * opens the contacts screen instead, where it is edited).
 */
@Composable
fun HealthProfileScreen(
    onBack: () -> Unit,
    onNavigateToContacts: (String) -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Keyed by each category's list tool name. A category gets a section only once the loader has
    // put its key here.
    val facts = remember { mutableStateMapOf<String, List<Fact>>() }
    val bloodType = remember { mutableStateOf<String?>(null) }
    // Its value only keys the LaunchedEffect below. bumpRefreshTick changes it after a write so
    // the profile reloads.
    val refreshTick = remember { mutableStateOf(0) }
    var adding by remember { mutableStateOf<FactType?>(null) }
    var removing by remember { mutableStateOf<Pair<FactType, Fact>?>(null) }
    val scope = rememberCoroutineScope()

    // The loader runs as a child of the effect, so it is cancelled when the tick changes again or
    // the screen leaves composition.
    LaunchedEffect(refreshTick.value) { launch(Dispatchers.IO) { loadHealthProfile(facts, bloodType) } }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Health profile", onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
            // Both null (not loaded yet) and an empty string show a dash.
            OhdValueRow(label = "Blood type", value = bloodType.value?.ifEmpty { null } ?: "—",
                iconVec = OhdIcons.droplets, iconBg = OhdColors.FormRose)
            // Sections follow EntryKeyComparator, not ALL_TYPES order.
            facts.entries.sortedWith(EntryKeyComparator()).forEach { (tool, list) ->
                val ft = ALL_TYPES.first { it.listTool == tool }
                // The add action only stores the category; the dialog below opens because adding
                // becomes non-null.
                OhdSectionHeader(title = ft.title, onAdd = { adding = ft }, action = "+ Add ${ft.noun}")
                if (list.isEmpty()) {
                    Text(ft.emptyText, color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                }
                list.forEach { f ->
                    OhdValueRow(
                        label = f.primary, hint = f.secondary, value = f.value,
                        iconVec = ft.icon, iconBg = ft.accent,
                        onClick = { if (ft.opensContact) onNavigateToContacts(f.factId) else removing = ft to f },
                        onLongClick = { removing = ft to f },
                    )
                }
            }
        }
    }

    // onSave clears adding first, so the dialog closes before the tool call starts.
    adding?.let { ft ->
        AddFactDialog(ft, onDismiss = { adding = null }) { values ->
            adding = null
            scope.launch(Dispatchers.IO) {
                val body = JSONObject()
                // Blank fields are left out of the body. An allergy with only the allergen
                // "penicillin" sends {"allergen":"penicillin"}.
                values.filterValues { it.isNotBlank() }.forEach { (k, v) -> body.put(k, v) }
                // The returned Result is not read here; the refresh below runs either way.
                StorageRepository.executeToolJson(ft.recordTool, body.toString())
                // The bump comes after the tool call in the same coroutine, so the reload starts
                // only once the call has returned.
                bumpRefreshTick(refreshTick)
            }
        }
    }

    // The pair keeps the category with the fact, so the dialog knows the remove tool and the noun
    // to show.
    removing?.let { (ft, f) ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Remove ${f.primary}?") },
            text = { Text("This ${ft.noun} will be removed from your profile.") },
            confirmButton = {
                TextButton(onClick = {
                    removing = null
                    scope.launch(Dispatchers.IO) {
                        // The remove tool gets only the fact_id parsed from the list reply.
                        StorageRepository.executeToolJson(ft.removeTool, JSONObject().put("fact_id", f.factId).toString())
                        bumpRefreshTick(refreshTick)
                    }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Cancel") } },
        )
    }
}

/** One input per [FactType.addFields]; Save needs the category's first field. */
@Composable
private fun AddFactDialog(ft: FactType, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    // Keyed by the category, so opening a different category starts from an empty set of values.
    val values = remember(ft) { mutableStateMapOf<String, String>() }
    // Values are trimmed on save, and Save is enabled only when the first add field is non-blank;
    // a blood type needs its group. first() needs at least one add field, and each ALL_TYPES entry
    // has two or more.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add ${ft.noun}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One input per add field, in the order addFields lists them. The field's key
                // names the value in the map.
                ft.addFields.forEach { f ->
                    OhdInput(values[f.key].orEmpty(), { values[f.key] = it }, placeholder = f.placeholder)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(values.mapValues { it.value.trim() }) },
                enabled = !values[ft.addFields.first().key].isNullOrBlank(),
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
