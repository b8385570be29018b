/*
 * Shows a bottom sheet for adding or editing a medication, keeping local editable copies of the
 * passed-in values and handing them back only when Save is pressed. Schedule parts are a mutable
 * state list edited through a second sheet: `editingPart` holds the index being edited, and an
 * index equal to the list size means a new part. When editing, package rows and the manual-package
 * button report through `onAddPackManual`, scanning through `onScan`, and removal through
 * `onRemove`. On Save the name, dose and unit are trimmed and the parts are joined into one
 * schedule string.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.Schedule
import com.velnomex.connect.ui.components.Chips
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdToggle
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.components.ScheduleBuilderSheet
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/**
 * Add or edit a medication: name, dose and unit, the schedule parts (each built in
 * [ScheduleBuilderSheet]), whether it is on hand and in "My meds" ([initialQuick]). When [editing],
 * the packages are listed (tap to edit, "+ Scan" or add manually) and the medication can be removed.
 * Save hands the fields to [onSubmit]; the schedule is null when it has no part.
 */
@Composable
fun AddMedicationSheet(
    initialQuick: Boolean,
    initialName: String,
    initialDose: String,
    initialUnit: String,
    initialSchedule: String,
    initialOnHand: Boolean,
    editing: Boolean,
    initialPackages: List<MedPackage>,
    onClose: () -> Unit,
    onScan: () -> Unit,
    onAddPackManual: (MedPackage) -> Unit,
    onRemove: () -> Unit,
    onSubmit: (name: String, dose: String, unit: String, schedule: String?, onHand: Boolean, quick: Boolean) -> Unit,
) {
    // Each state is remembered without a key, so the `initial*` parameters are read only on first
    // composition; later changes to them while the sheet is shown are ignored.
    var quick by remember { mutableStateOf(initialQuick) }
    var name by remember { mutableStateOf(initialName) }
    var dose by remember { mutableStateOf(initialDose) }
    var unit by remember { mutableStateOf(initialUnit) }
    var onHand by remember { mutableStateOf(initialOnHand) }
    // `Schedule.splitList` breaks the stored schedule into parts, and the spread copies them into
    // a snapshot list so that edits and removals recompose the rows below.
    val parts = remember { mutableStateListOf(*Schedule.splitList(initialSchedule).toTypedArray()) }
    // The schedule part open in the builder; an index past the end adds a part.
    var editingPart by remember { mutableStateOf<Int?>(null) }

    // Dismissing by swipe or by tapping outside calls `onClose` without submitting. With
    // `skipPartiallyExpanded`, the sheet opens fully expanded.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = OhdColors.Bg,
        contentColor = OhdColors.Ink,
    ) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (editing) "Edit medication" else "Add medication", color = OhdColors.Ink, fontSize = 18.sp,
                fontWeight = FontWeight.W700, fontFamily = OhdBody)
            // The chip for true reads "My meds" and the one for false reads "On hand". This choice
            // is kept in `quick` and is separate from the On hand toggle, which sets `onHand`.
            Chips(listOf(true, false), quick, { if (it) "My meds" else "On hand" }) { quick = it }
            OhdInput(name, { name = it }, placeholder = "Name (e.g. Ibuprofen)")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.weight(1f)) { OhdInput(dose, { dose = it }, placeholder = "Dose", keyboardType = KeyboardType.Decimal) }
                Box(Modifier.weight(1f)) { OhdInput(unit, { unit = it }, placeholder = "Unit") }
            }

            // Setting `editingPart` to the current size opens the builder for a new part. Example:
            // with 2 parts, index 2 has no part, so the builder starts empty and confirming
            // appends.
            OhdSectionHeader(title = "When", onAdd = { editingPart = parts.size })
            // Tapping a row opens that part in the builder, and a long press removes it at once,
            // with no confirmation.
            parts.forEachIndexed { i, p ->
                OhdValueRow(label = humanizeSchedule(p), hint = scheduleKind(p), origin = "medication.regimen_started",
                    onClick = { editingPart = i }, onLongClick = { parts.removeAt(i) })
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OhdToggle(onHand) { onHand = it }
                Text("On hand", color = OhdColors.Ink, fontSize = 14.sp, fontFamily = OhdBody)
            }

            // The Packages section and the remove link appear only when an existing medication is
            // being edited.
            if (editing) {
                OhdSectionHeader(title = "Packages", onAdd = onScan, action = "+ Scan")
                // The rows come straight from `initialPackages`, not from local state, so they
                // show whatever the caller passes on each recomposition. Tapping a row passes that
                // package to the same `onAddPackManual` callback as the manual button.
                for (p in initialPackages) {
                    OhdValueRow(label = p.title(), hint = p.sub(), iconVec = OhdIcons.Pharmacy, iconBg = OhdColors.FormPurple,
                        onClick = { onAddPackManual(p) })
                }
                OhdButton("Add package manually", {
                    // The new package is built with the name typed so far as its second argument
                    // and "active" as its last, which lets the caller open a pre-filled package
                    // form.
                    onAddPackManual(MedPackage("", name, null, "", "", "", "", null, null, "active"))
                }, variant = OhdButtonVariant.Ghost)
            }

            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OhdButton("Cancel", onClose, Modifier.weight(1f), OhdButtonVariant.Ghost)
                // Save is enabled only when the name has a non-blank character, so "   " disables
                // it. Values are trimmed on submit: "  Ibuprofen " is passed as "Ibuprofen". An
                // empty parts list becomes a null schedule; otherwise `joinScheduleList` combines
                // the parts.
                OhdButton(
                    if (editing) "Save changes" else "Add",
                    { onSubmit(name.trim(), dose.trim(), unit.trim(), parts.takeIf { it.isNotEmpty() }?.let { joinScheduleList(it) }, onHand, quick) },
                    Modifier.weight(1f),
                    enabled = name.isNotBlank(),
                )
            }
            if (editing) {
                // Calls `onRemove` directly on tap; no confirmation is shown here.
                Text("Remove medication", fontFamily = OhdBody, fontSize = 13.sp, color = OhdColors.Muted, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onRemove).padding(vertical = 8.dp))
            }
        }
    }

    // The builder sheet is composed outside the medication sheet whenever `editingPart` is
    // non-null. Dismissing it clears the index, and confirming clears it and then either replaces
    // the part at that index or, when the index is past the end, appends the new part.
    editingPart?.let { i ->
        ScheduleBuilderSheet(
            initial = parts.getOrNull(i),
            onDismiss = { editingPart = null },
            onConfirm = { dsl ->
                editingPart = null
                if (i < parts.size) parts[i] = dsl else parts.add(dsl)
            },
        )
    }
}
