package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import org.json.JSONObject

/**
 * Medication take-confirm bottom sheet.
 *
 * The sheet confirms ONE medication take:
 *   - medication name + a "medication" pill
 *   - an editable **dose** (number) + the medication's unit, prefilled from
 *     the regimen dose when one is known
 *   - a **"From which package"** picker over the medication's packages.
 *     Opened packages sort first, then by earliest expiry; the head row is
 *     pre-selected.
 *   - Cancel / Take actions. "Take" hands back the typed dose (or the
 *     prescribed dose when the field doesn't parse), the unit and the
 *     selected package.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TakeDoseSheet(
    medName: String,
    doseValue: Double?,
    doseUnit: String?,
    packages: List<MedPackage>,
    onDismiss: () -> Unit,
    onTake: (dose: Double?, unit: String?, pkg: MedPackage?) -> Unit,
) {
    // Memoised on `packages`: the comparator sorts a fresh copy and this runs
    // on every recomposition (each dose keystroke).
    val ordered = remember(packages) { packagesForTaking(packages) }
    // Dose field starts with the regimen's dose, or empty when none is known.
    var doseText by remember {
        // Without a remember key this runs on first composition only; a later doseValue change
        // does not overwrite what the user typed.
        mutableStateOf(doseValue?.let { fmtDoseSheet(it) } ?: "")
    }
    // Default = the head of the take order; `null` when there are no packages.
    var selectedId by remember { mutableStateOf(ordered.firstOrNull()?.packageId) }
    // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OhdColors.Bg,
        contentColor = OhdColors.Ink,
    ) {
        // The column scrolls so the package list and actions stay reachable when there are many
        // packages or the screen is short.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header — name + kind pill.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) lets the name take the remaining width and keeps the pill at the end
                // of the row.
                Text(
                    "Take $medName",
                    color = OhdColors.Ink,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.W700,
                    fontFamily = ohdBody,
                    modifier = Modifier.weight(1f),
                )
                Pill(
                    "medication",
                    OhdColors.FormPurple.copy(alpha = 0.14f),
                    OhdColors.FormPurple,
                )
            }

            // Dose row — editable amount + unit + the explanatory hint.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 90×44 box keeps the dose input narrow so the unit and hint fit on the
                // same row.
                Box(modifier = Modifier.size(90.dp, 44.dp)) {
                    OhdInput(
                        value = doseText,
                        onValueChange = { doseText = it },
                        placeholder = "Dose",
                        keyboardType = KeyboardType.Decimal,
                    )
                }
                // The unit label is hidden when null or blank, leaving the hint to take the space.
                if (!doseUnit.isNullOrBlank()) {
                    Text(
                        doseUnit,
                        color = OhdColors.Ink,
                        fontSize = 14.sp,
                        fontFamily = ohdBody,
                    )
                }
                // weight(1f) gives the hint only the width left over after the input and unit, so
                // it wraps instead of pushing them off.
                Text(
                    "adjust if what you took differs from the prescription",
                    color = OhdColors.Muted,
                    fontSize = 12.sp,
                    fontFamily = ohdBody,
                    modifier = Modifier.weight(1f),
                )
            }

            // "From which package" — opened packages first, then earliest
            // expiry; the head is the default selection.
            Text(
                "FROM WHICH PACKAGE",
                color = OhdColors.Muted,
                fontSize = 11.sp,
                fontWeight = FontWeight.W500,
                fontFamily = ohdBody,
                letterSpacing = 2.sp,
            )
            // With no packages nothing is listed and selectedId stays null, so Take hands back a
            // null package.
            ordered.forEach { pkg ->
                PackageChoiceRow(
                    pkg = pkg,
                    selected = pkg.packageId == selectedId,
                    onSelect = { selectedId = pkg.packageId },
                )
            }
            Text(
                "Opened packages and earliest expiry come first — taking counts the package down.",
                color = OhdColors.Muted,
                fontSize = 12.sp,
                fontFamily = ohdBody,
            )

            // Actions — Cancel / Take.
            val takeClick = remember(ordered, onTake, doseValue, doseUnit) {
                {
                    // The lambda captures the state delegates, so doseText and selectedId are read
                    // at click time even though they aren't remember keys. When nothing is
                    // selected or the id no longer matches a row, pkg is null.
                    val pkg = ordered.firstOrNull { it.packageId == selectedId }
                    // A comma is accepted as decimal separator ("1,5"); an
                    // unparseable amount falls back to the prescribed dose.
                    val d = doseText.trim().replace(',', '.').toDoubleOrNull()
                    // If the field doesn't parse and no regimen dose is known, the dose handed
                    // back is null. The unit is passed as given, even when blank.
                    onTake(d ?: doseValue, doseUnit, pkg)
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel uses the same callback as a swipe or outside-tap dismiss, so both close
                // the sheet without recording a take.
                OhdButton(
                    label = "Cancel",
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f),
                    variant = OhdButtonVariant.Ghost,
                )
                OhdButton(
                    label = "Take",
                    onClick = takeClick,
                    modifier = Modifier.weight(1f),
                    variant = OhdButtonVariant.Primary,
                )
            }
            // Comfortable inset under the actions for visual breathing room.
            Box(modifier = Modifier.padding(8.dp))
        }
    }
}

/**
 * One selectable package in the "From which package" picker. Shows the
 * package's title, subtitle and, when known, the doses left.
 */
@Composable
private fun PackageChoiceRow(pkg: MedPackage, selected: Boolean, onSelect: () -> Unit) {
    // One shape is shared by the background and the border so their rounded corners line up.
    val shape = RoundedCornerShape(10.dp)
    // clickable comes before padding, so the whole padded row is the tap target, not just its
    // content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) OhdColors.FormPurple.copy(alpha = 0.06f) else OhdColors.Bg,
                shape,
            )
            .border(1.5.dp, if (selected) OhdColors.FormPurple else OhdColors.Line, shape)
            .clickable(onClick = onSelect)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(OhdColors.FormPurple.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The pharmacy icon is decorative; the title text next to it carries the meaning.
            Icon(
                OhdIcons.Pharmacy,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = OhdColors.FormPurple,
            )
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(pkg.title(), color = OhdColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.W500, fontFamily = ohdBody)
            Text(pkg.sub(), color = OhdColors.Muted, fontSize = 12.sp, fontFamily = ohdBody)
        }
        // Doses left, when the package reports a count.
        pkg.dosesLeft?.let { left ->
            Text(
                "$left left",
                color = OhdColors.Muted,
                fontSize = 13.sp,
                fontWeight = FontWeight.W500,
                fontFamily = ohdBody,
            )
        }
        // The check and radio icons are the only non-colour cue for selection, so each gets a
        // spoken description.
        Icon(
            if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
            contentDescription = if (selected) "Selected" else "Select",
            modifier = Modifier.size(22.dp),
            tint = if (selected) OhdColors.FormPurple else OhdColors.Muted,
        )
    }
}

/** Tiny category pill for the dialog header. */
@Composable
private fun Pill(text: String, bg: Color, fg: Color) {
    // A 999 dp corner radius is larger than the pill's height, so the ends are fully round.
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = ohdBody)
    }
}

/**
 * Parse a `{"packages":[…]}` payload into [MedPackage] rows. A null, absent
 * or malformed payload yields an empty list. A row missing its id is
 * dropped. Missing fields default (status `active`, counts `null`,
 * empty `regimen_id` → `null`).
 */
fun parseMedPackages(raw: String?): List<MedPackage> {
    // A null payload short-circuits here, before JSONObject would throw on it.
    if (raw == null) return emptyList()
    return runCatching {
        // Because runCatching is inline, this return leaves parseMedPackages itself, so a payload
        // without a "packages" array yields an empty list. Malformed JSON throws here and ends in
        // getOrDefault instead.
        val arr = JSONObject(raw).optJSONArray("packages") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optString("package_id", "")
            // Rows are matched by packageId for selection, so a row without an id could never be
            // selected and is dropped.
            if (id.isEmpty()) return@mapNotNull null
            MedPackage(
                packageId = id,
                name = o.optString("name", ""),
                regimenId = o.optString("regimen_id", "").ifEmpty { null },
                lot = o.optString("lot", ""),
                expiry = o.optString("expiry", ""),
                serial = o.optString("serial", ""),
                gtin = o.optString("gtin", ""),
                dosesTotal = if (o.has("doses_total")) o.optInt("doses_total") else null,
                dosesLeft = if (o.has("doses_left")) o.optInt("doses_left") else null,
                status = o.optString("status", "active"),
            )
        }
    }.getOrDefault(emptyList())
}

/**
 * The package order the take-confirm [TakeDoseSheet] renders: opened
 * packages first, then by earliest expiry, with a blank expiry sorting last.
 */
fun packagesForTaking(packages: List<MedPackage>): List<MedPackage> = packages.sortedWith(
    compareByDescending<MedPackage> { it.opened }
        .thenBy { it.expiry.ifBlank { "9999" } },
)

/**
 * Prints whole numbers without a trailing ".0", e.g. 2.0 becomes "2" and 1.5 stays "1.5". Values
 * outside the Long range saturate in toLong, fail the equality and fall through to toString.
 */
private fun fmtDoseSheet(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
