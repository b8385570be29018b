/*
 * Edits a custom form's name, kind, icon and field list, and builds a FormSpec from that state on
 * every recomposition. The same spec feeds the live preview and the save button. The top-level
 * state is remembered per existing form and holds fields as FieldDraft values. Each field is
 * edited as a private copy in FieldEditorSheet and written back only through onDone. The helpers
 * above supply the kind groups that decide which settings the sheet shows, each kind's builder
 * label and a compact number format.
 */
package com.velnomex.connect.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FieldKind
import com.velnomex.connect.data.FieldOption
import com.velnomex.connect.data.FormEntryKind
import com.velnomex.connect.data.FormSpec
import com.velnomex.connect.data.FormStore
import com.velnomex.connect.data.slugify
import com.velnomex.connect.data.toFormDef
import com.velnomex.connect.ui.components.FormPreview
import com.velnomex.connect.ui.components.MARKER_IMAGE_CHOICES
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdField
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdToggle
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.icons.FORM_ICONS
import com.velnomex.connect.ui.screens._shared.ChannelPickerSheet
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

/** Kinds whose value carries a unit. */
internal val UNIT_KINDS = setOf(FieldKind.Real, FieldKind.Slider, FieldKind.Int)

/** Kinds answered by picking among options. */
internal val OPTION_KINDS = setOf(FieldKind.Radio, FieldKind.Select, FieldKind.Checkboxes, FieldKind.Swatch)

/** The kind's name in the builder. */
internal fun FieldKind.labelFor(): String = when (this) {
    // The when covers every FieldKind entry with no else branch, so a new kind must get a label
    // here before the code compiles.
    FieldKind.Real -> "Number"
    FieldKind.Slider -> "Slider"
    FieldKind.Int -> "Whole number"
    FieldKind.Bool -> "Yes / no"
    FieldKind.Radio -> "Single choice"
    FieldKind.Select -> "Dropdown"
    FieldKind.Checkboxes -> "Checkboxes"
    FieldKind.Marker -> "Marker spots"
    FieldKind.Area -> "Area"
    FieldKind.Swatch -> "Colour swatch"
    FieldKind.Text -> "Text"
    FieldKind.Date -> "Date"
    FieldKind.Time -> "Time"
}

/** 3.0 gives "3", 2.5 gives "2.5". */
internal fun Double.fmtCount(): String = if (this == toLong().toDouble()) toLong().toString() else toString()

/**
 * Form builder: a custom form's name, kind, icon and fields, with its live preview. Save stores the
 * form in [FormStore] (replacing [existing] when editing), then hands it to [onSave].
 */
@Composable
fun FormBuilderScreen(
    onBack: () -> Unit,
    onSave: (FormSpec) -> Unit,
    existing: FormSpec?,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    val ctx = LocalContext.current
    // A new form gets one random UUID kept across recompositions. An edited form keeps its id,
    // which is how saving replaces it.
    val id = remember(existing) { existing?.id ?: UUID.randomUUID().toString() }
    var name by remember(existing) { mutableStateOf(existing?.name.orEmpty()) }
    var kind by remember(existing) { mutableStateOf(existing?.kind ?: FormEntryKind.MEASUREMENT) }
    var icon by remember(existing) { mutableStateOf(existing?.icon) }
    // A state list, so adding, replacing or removing a draft recomposes the rows and the preview.
    val drafts = remember(existing) { mutableStateListOf<FieldDraft>().apply { existing?.fields?.forEach { add(FieldDraft.fromField(it)) } } }
    // The index of the field being edited; drafts.size opens a new one.
    var editing by remember { mutableStateOf<Int?>(null) }
    // Rebuilt on every recomposition. The name is trimmed, and the summary template and accent are
    // carried over unchanged from existing, or null for a new form.
    val spec = FormSpec(id, name.trim(), kind, drafts.map { it.toField() }, existing?.summaryTemplate, icon, existing?.accent)

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = if (existing == null) "New form" else "Edit form", onBack = onBack)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                OhdField(label = "Form name", value = name, onValueChange = { name = it }, placeholder = "e.g. Grip strength")
            }
            OhdSectionHeader(title = "Kind")
            // Kind is a single choice, and picking a chip replaces it.
            Chips(FormEntryKind.entries, kind, { it.label }) { kind = it }
            OhdSectionHeader(title = "Icon")
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping the selected icon clears it to null; tapping another one selects that
                // one.
                FORM_ICONS.forEach { (key, vec) ->
                    val sel = icon == key
                    Box(
                        Modifier.size(40.dp).background(if (sel) OhdColors.Red.copy(alpha = 0.12f) else OhdColors.LineSoft, RoundedCornerShape(8.dp))
                            .border(if (sel) 2.dp else 0.dp, OhdColors.Red, RoundedCornerShape(8.dp))
                            .clickable { icon = if (sel) null else key },
                        contentAlignment = Alignment.Center,
                    ) { Icon(vec, key, Modifier.size(20.dp), tint = if (sel) OhdColors.Red else OhdColors.Muted) }
                }
            }
            // An index equal to drafts.size tells the sheet below it is adding a field.
            OhdSectionHeader(title = "Fields", onAdd = { editing = drafts.size }, action = "+ Add field")
            if (drafts.isEmpty()) {
                Text("No fields yet.", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            drafts.forEachIndexed { i, d ->
                val f = d.toField()
                OhdValueRow(label = f.name.ifBlank { "Untitled field" }, hint = d.kind.labelFor(), origin = f.path,
                    value = f.unit, onClick = { editing = i })
            }
            OhdSectionHeader(title = "Preview")
            // Empty values show the form as it would first appear, including unsaved edits.
            FormPreview(def = spec.toFormDef(), values = emptyMap())
        }
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The store is written directly from the click handler, before onSave is called.
            OhdButton("Save form", onClick = { FormStore.save(ctx, spec); onSave(spec) }, modifier = Modifier.fillMaxWidth())
        }
    }

    // For a new index, getOrNull gives null, so a blank draft opens and Done appends it. Remove is
    // null there, which also titles the sheet "Add field". An existing index is replaced on Done
    // or removed.
    editing?.let { i ->
        FieldEditorSheet(
            initial = drafts.getOrNull(i) ?: FieldDraft.blank(),
            onDismiss = { editing = null },
            onDone = { d -> if (i < drafts.size) drafts[i] = d else drafts.add(d); editing = null },
            onRemove = if (i < drafts.size) ({ drafts.removeAt(i); editing = null }) else null,
        )
    }
}

/** One row of choice buttons, the selected one filled. */
@Composable
private fun <T> Chips(items: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    // Selection is decided with ==, so items need a meaningful equality.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEach { k ->
            OhdButton(label(k), onClick = { onPick(k) },
                variant = if (k == selected) OhdButtonVariant.Primary else OhdButtonVariant.Ghost)
        }
    }
}

/** Edits one field: what it is called, where its value goes and the settings its kind takes. */
@Composable
private fun FieldEditorSheet(
    initial: FieldDraft,
    onDismiss: () -> Unit,
    onDone: (FieldDraft) -> Unit,
    onRemove: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // initial is read only when the sheet enters composition; later changes go to this private
    // copy until Done.
    var d by remember { mutableStateOf(initial) }
    var picking by remember { mutableStateOf(false) }
    // A picked image is copied into the app's files; an area keeps its id, a marker its id and bounds.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            // An Area keeps only the saved image id. Other kinds also pass the current min and max
            // to saveMarkerParams and take the min and max it returns.
            if (d.kind == FieldKind.Area) saveAreaMarker(ctx, uri) { id -> d = d.copy(image = id) }
            else saveMarkerParams(ctx, uri, { id, min, max -> d = d.copy(image = id, min = min, max = max) }, d.min, d.max)
        }
    }
    // Opens fully expanded rather than half-way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = OhdColors.Bg, contentColor = OhdColors.Ink) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (onRemove == null) "Add field" else "Edit field",
                color = OhdColors.Ink, fontSize = 18.sp, fontWeight = FontWeight.W700, fontFamily = OhdBody)
            // The path follows the slugified name until it has been edited by hand.
            OhdField(label = "Field name", value = d.name, placeholder = "e.g. Left hand",
                onValueChange = { d = d.copy(name = it, path = if (d.pathTouched) d.path else slugify(it)) })
            // Editing the path sets pathTouched, so later name changes leave it alone.
            OhdField(label = "Path", value = d.path, hint = "The key its answer is stored under",
                onValueChange = { d = d.copy(path = it, pathTouched = true) })
            Text("Kind", color = OhdColors.Muted, fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Changing kind replaces only the kind; unit, options, bounds and image entered
                // under another kind stay in the draft.
                FieldKind.entries.forEach { k ->
                    Box(
                        Modifier.border(if (k == d.kind) 2.dp else 1.dp, if (k == d.kind) OhdColors.Red else OhdColors.Line, RoundedCornerShape(8.dp))
                            .clickable { d = d.copy(kind = k) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    ) { KindLabelText(k) }
                }
            }
            // Shows "None" until a channel is picked from the sheet below.
            OhdValueRow(label = "Channel", value = d.channel ?: "None", hint = d.channelUnit, onClick = { picking = true })
            if (d.kind in UNIT_KINDS) OhdInput(d.unit, { d = d.copy(unit = it) }, placeholder = "Unit (optional)")
            if (d.kind in OPTION_KINDS) {
                d.options.forEachIndexed { i, o ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.weight(1f)) {
                            // The option's value is set to the same text as its label, so the two
                            // stay equal when edited here.
                            OhdInput(o.label, { v -> d = d.copy(options = d.options.toMutableList().also { it[i] = o.copy(label = v, value = v) }) },
                                placeholder = "Option ${i + 1}")
                        }
                        if (d.kind == FieldKind.Swatch) Box(Modifier.weight(1f)) {
                            // A blank colour is stored as null rather than as an empty string.
                            OhdInput(o.color.orEmpty(), { v -> d = d.copy(options = d.options.toMutableList().also { it[i] = o.copy(color = v.ifBlank { null }) }) },
                                placeholder = "#RRGGBB")
                        }
                    }
                }
                // A new option starts with an empty label and value.
                OhdButton("+ Add option", onClick = { d = d.copy(options = d.options + FieldOption("", "")) }, variant = OhdButtonVariant.Ghost)
            }
            if (d.kind == FieldKind.Slider || d.kind == FieldKind.Marker) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Bounds and step are kept as text and are not parsed or checked here.
                    Box(Modifier.weight(1f)) { OhdInput(d.min, { d = d.copy(min = it) }, label = "Min", keyboardType = KeyboardType.Decimal) }
                    Box(Modifier.weight(1f)) { OhdInput(d.max, { d = d.copy(max = it) }, label = "Max", keyboardType = KeyboardType.Decimal) }
                    if (d.kind == FieldKind.Slider) Box(Modifier.weight(1f)) {
                        OhdInput(d.step, { d = d.copy(step = it) }, label = "Step", keyboardType = KeyboardType.Decimal)
                    }
                }
            }
            if (d.kind == FieldKind.Marker || d.kind == FieldKind.Area) {
                Text("Image", color = OhdColors.Muted, fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
                // A picked image of the user's own joins the built-in ones.
                val images = MARKER_IMAGE_CHOICES.map { it.first }.let { if (d.image in it) it else it + d.image }
                // Built-in images show their own label from MARKER_IMAGE_CHOICES; any other id
                // reads "Your image".
                Chips(images, d.image, { id -> MARKER_IMAGE_CHOICES.toMap()[id] ?: "Your image" }) { d = d.copy(image = it) }
                // The picker offers any image MIME type, and its result is handled by imagePicker
                // above.
                OhdButton("Use my own image…", onClick = { imagePicker.launch("image/*") }, variant = OhdButtonVariant.Ghost)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Required", color = OhdColors.Ink, fontSize = 14.sp, fontFamily = OhdBody, modifier = Modifier.weight(1f))
                OhdToggle(d.required) { d = d.copy(required = it) }
            }
            OhdInput(d.notes, { d = d.copy(notes = it) }, placeholder = "Notes (optional)")
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Offered only when editing a field that already exists.
                onRemove?.let { OhdButton("Remove", it, Modifier.weight(1f), OhdButtonVariant.Destructive) }
                OhdButton("Cancel", onDismiss, Modifier.weight(1f), OhdButtonVariant.Ghost)
                // Done requires a non-blank name; the path is not checked.
                OhdButton("Done", { onDone(d) }, Modifier.weight(1f), enabled = d.name.isNotBlank())
            }
        }
    }
    // The channel picker opens on top of the field sheet.
    if (picking) {
        // Picking a channel sets its dotted name and unit. The field's unit takes the channel's
        // unit when it has one, otherwise the typed unit stays.
        ChannelPickerSheet(
            onDismiss = { picking = false },
            onPick = { info -> d = d.copy(channel = info.dotted, channelUnit = info.unit, unit = info.unit ?: d.unit) },
        )
    }
}
