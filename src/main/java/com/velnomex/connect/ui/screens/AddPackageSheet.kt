/*
 * Renders a modal bottom-sheet form for adding or editing one medication package, with a confirm
 * dialog for deleting it. Six text fields live in remembered local state that is seeded once, on
 * first composition, from the existing package, then the GS1 scan, then empty text. Typing changes
 * only that local state, and nothing reaches the caller until Save, which trims all six strings
 * and hands them to onSave unchanged in type. Cancel, swipe-down and scrim taps all call
 * onDismiss, so the caller decides when to stop showing the sheet. Deleting takes two steps: a
 * text button raises a flag, and the dialog drawn next to the sheet is what calls onDelete.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.Gs1
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import com.velnomex.connect.ui.theme.ohdMono

/**
 * AddPackageSheet — bottom sheet for adding or editing a medication package.
 *
 * Inputs are pre-filled from [existing] when editing, otherwise from the
 * scanned [Gs1] when available; otherwise empty. On confirm the trimmed
 * `medication.package.*` values are handed to [onSave]. When editing and
 * [onDelete] is given, a confirmed delete action is offered.
 */
@Composable
fun AddPackageSheet(
    medName: String,
    scan: Gs1?,
    onDismiss: () -> Unit,
    onSave: (
        gtin: String,
        expiry: String,
        lot: String,
        serial: String,
        dosesTotal: String,
        dosesLeft: String,
    ) -> Unit,
    existing: MedPackage? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Edit mode depends only on whether existing is non-null. It switches the title, the save
    // label, the source hint and whether delete is offered, so passing onDelete without existing
    // shows no delete button.
    val isEdit = existing != null

    // Pre-fill from existing package when editing, otherwise from the scan.
    var gtin by remember { mutableStateOf(existing?.gtin ?: scan?.gtin ?: "") }
    // Each field falls back from existing, to scan, to empty text. For example, when editing a
    // package whose lot is null while a scan is also passed, the scan's lot fills the field.
    // remember has no keys here, so later changes to existing or scan do not reset what is shown.
    var expiry by remember { mutableStateOf(existing?.expiry ?: scan?.expiry ?: "") }
    var lot by remember { mutableStateOf(existing?.lot ?: scan?.lot ?: "") }
    var serial by remember { mutableStateOf(existing?.serial ?: scan?.serial ?: "") }
    // Dose counts come only from an existing package, never from the scan, so a new package always
    // starts with both dose fields empty.
    var totalDoses by remember { mutableStateOf(existing?.dosesTotal?.toString() ?: "") }
    var leftDoses by remember { mutableStateOf(existing?.dosesLeft?.toString() ?: "") }
    // Controls whether the delete confirmation dialog below is composed. It starts false every
    // time the sheet enters composition.
    var confirmDelete by remember { mutableStateOf(false) }

    // Skip the partially-expanded state so the sheet opens fully.
    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    // Swipe-down and scrim taps both route to onDismiss. The sheet does not remove itself, so it
    // stays open until the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OhdColors.Bg,
        contentColor = OhdColors.Ink,
    ) {
        // Vertical scrolling keeps the lower fields and buttons reachable when the form is taller
        // than the sheet, for example while the soft keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header: title + medication name pill.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the title take all the width the pill leaves, which pushes the
                // pill to the right edge.
                Text(
                    text = if (isEdit) "Edit package" else "Add package",
                    color = OhdColors.Ink,
                    fontFamily = ohdBody,
                    fontWeight = FontWeight.W700,
                    fontSize = 18.sp,
                    modifier = Modifier.weight(1f),
                )
                // The pill uses one hue, with a 14% alpha tint behind full-strength text.
                Pill(
                    text = medName,
                    bg = OhdColors.FormPurple.copy(alpha = 0.14f),
                    fg = OhdColors.FormPurple,
                )
            }
            // This hint appears only when adding, and it tells the user whether the values came
            // from a scan.
            if (!isEdit) {
                Text(
                    text = if (scan != null) "From a GS1 scan" else "Enter it manually",
                    color = OhdColors.Muted,
                    fontFamily = ohdBody,
                    fontSize = 13.sp,
                )
            }

            OhdSectionHeader(title = "Package")

            // Field cluster — each field carries a caption showing the
            // underlying channel path.
            LabeledInput(
                label = "GTIN",
                helper = "medication.package.gtin · (01)",
                value = gtin,
                keyboardType = KeyboardType.Number,
                onChange = { gtin = it },
            )
            // No keyboard type is given, so the default text keyboard is used. The caption
            // mentions an ISO date, but whatever is typed is stored as is.
            LabeledInput(
                label = "Expiry",
                helper = "medication.package.expiry · (17) ISO date",
                value = expiry,
                onChange = { expiry = it },
            )
            LabeledInput(
                label = "Lot",
                helper = "medication.package.lot · (10)",
                value = lot,
                onChange = { lot = it },
            )
            LabeledInput(
                label = "Serial",
                helper = "medication.package.serial · (21)",
                value = serial,
                onChange = { serial = it },
            )

            OhdSectionHeader(title = "Doses")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Non-digits are dropped on every change, so "12a3" becomes "123". The dose
                    // strings therefore hold only digits or nothing. The GTIN field has no such
                    // filter, only a numeric keyboard.
                    OhdInput(
                        value = totalDoses,
                        onValueChange = { totalDoses = it.filter { c -> c.isDigit() } },
                        label = "Total",
                        keyboardType = KeyboardType.Number,
                    )
                    // The caption is drawn inline here instead of through LabeledInput, so each
                    // dose field can sit in half of the row's width.
                    Text(
                        text = "medication.package.doses_total",
                        color = OhdColors.Muted,
                        fontFamily = ohdMono,
                        fontSize = 11.sp,
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                ) {
                    OhdInput(
                        value = leftDoses,
                        onValueChange = { leftDoses = it.filter { c -> c.isDigit() } },
                        label = "Left",
                        keyboardType = KeyboardType.Number,
                    )
                    Text(
                        text = "medication.package.doses_left",
                        color = OhdColors.Muted,
                        fontFamily = ohdMono,
                        fontSize = 11.sp,
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OhdButton(
                    label = "Cancel",
                    onClick = onDismiss,
                    variant = OhdButtonVariant.Ghost,
                    modifier = Modifier.weight(1f),
                )
                // Only whitespace at the ends is removed, so " AB12 " becomes "AB12". Blank fields
                // arrive as empty strings, and dose fields stay as text. The click does nothing
                // beyond calling onSave, so closing the sheet after a save is left to the caller.
                OhdButton(
                    label = if (isEdit) "Save changes" else "Add package",
                    onClick = {
                        onSave(
                            gtin.trim(),
                            expiry.trim(),
                            lot.trim(),
                            serial.trim(),
                            totalDoses.trim(),
                            leftDoses.trim(),
                        )
                    },
                    variant = OhdButtonVariant.Primary,
                    modifier = Modifier.weight(1f),
                )
            }
            // Destructive delete — only shown when editing. Confirmation modal
            // guards against accidental removal of an on-hand package.
            if (isEdit && onDelete != null) {
                // This click only raises the flag. The actual removal happens in the dialog below,
                // so one tap can never delete a package.
                androidx.compose.material3.TextButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "Delete package",
                        color = OhdColors.Red,
                        fontFamily = ohdBody,
                        fontWeight = FontWeight.W500,
                        fontSize = 14.sp,
                    )
                }
            }

            // Bottom spacing.
            Box(modifier = Modifier.padding(8.dp))
        }
    }

    // The dialog is composed next to the sheet rather than inside its content. The onDelete null
    // check is repeated because the flag alone does not guarantee a callback exists.
    if (confirmDelete && onDelete != null) {
        // Confirm clears the flag before calling onDelete, so the dialog is gone even if the
        // caller keeps the sheet open. Keep and outside taps only clear the flag.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                androidx.compose.material3.TextButton(
                    onClick = {
                        confirmDelete = false
                        onDelete()
                    },
                ) { Text("Delete", color = OhdColors.Red) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirmDelete = false }) {
                    Text("Keep")
                }
            },
            title = { Text("Delete this package?") },
            text = {
                Text(
                    text = "Removes this $medName package from your on-hand inventory. " +
                        "Doses you've already logged stay.",
                    fontFamily = ohdBody,
                    fontSize = 13.sp,
                )
            },
        )
    }
}

/** Input with its channel path captioned below in mono. */
@Composable
private fun LabeledInput(
    label: String,
    helper: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // onChange is passed straight through with no filtering, unlike the dose fields, so text
    // fields accept any characters the keyboard allows.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        OhdInput(
            value = value,
            onValueChange = onChange,
            label = label,
            keyboardType = keyboardType,
        )
        Text(
            text = helper,
            color = OhdColors.Muted,
            fontFamily = ohdMono,
            fontSize = 11.sp,
        )
    }
}

/** Compact pill — used for the medication name in the sheet header. */
@Composable
private fun Pill(text: String, bg: Color, fg: Color) {
    // A 999.dp corner radius is larger than half of any realistic pill height, and it is clamped
    // to give fully rounded ends whatever the text length.
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = fg,
            fontFamily = ohdBody,
            fontWeight = FontWeight.W500,
            fontSize = 12.sp,
        )
    }
}
