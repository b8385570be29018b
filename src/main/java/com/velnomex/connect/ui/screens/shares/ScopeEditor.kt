package com.velnomex.connect.ui.screens.shares

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdToggle
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

/**
 * The scope picker for a share: a group/check section per event-type cluster with
 * an All/Clear toggle, the sensitive-class list, the Access toggles, and the
 * expiry row.
 */

/** The sensitive classes the user can allow on a share. Off by default. */
val SENSITIVE_CLASSES: List<Pair<String, String>> = listOf(
    "mental_health" to "Mental health",
    "substance_use" to "Substance use",
    "sexual_health" to "Sexual health",
    "reproductive" to "Reproductive",
)

/** Access-window choices: label to days (null = no expiry). */
val EXPIRY_CHOICES: List<Pair<String, Int?>> = listOf(
    "No expiry" to null,
    "30 days" to 30,
    "90 days" to 90,
    "1 year" to 365,
)

/**
 * Composable holding a [ScopeState] for a scope editor. [deniedSensitive] lists the
 * sensitive classes to leave out (all of them by default); the state keeps the
 * rest as its allowed classes. Survives dialog recomposes.
 */
@Composable
fun rememberScopeState(
    readTypes: Set<String> = emptySet(),
    allowWrite: Boolean = false,
    deniedSensitive: Set<String> = SENSITIVE_CLASSES.map { it.first }.toSet(),
    autoAllow: Boolean = false,
    expiryDays: Int? = null,
): ScopeState = rememberSaveable(saver = ScopeStateSaver) {
    // `deniedSensitive` is the deny set; invert to the allowed classes.
    val allSensitive = SENSITIVE_CLASSES.map { it.first }.toSet()
    // Allowed is every known class minus the denied ones. The default deny set is all four, giving
    // an empty allowed set; passing {"reproductive"} allows the other three. Names not in
    // SENSITIVE_CLASSES have no effect. These arguments seed the state once, and later changes to
    // them do not reset it.
    ScopeState(
        readTypes = readTypes,
        allowWrite = allowWrite,
        allowedSensitive = allSensitive - deniedSensitive,
        autoAllow = autoAllow,
        expiryDays = expiryDays,
    )
}

/**
 * Field order is a contract: save writes positions 0 to 4 and restore reads the same indices, so
 * both lambdas must change together. Sets are stored as lists and rebuilt as sets. A null expiry
 * is saved as -1 and restored to null by the non-negative check, so a negative expiryDays also
 * comes back as null.
 */
private val ScopeStateSaver = listSaver<ScopeState, Any>(
    save = { listOf(it.readTypes.toList(), it.allowWrite, it.allowedSensitive.toList(), it.autoAllow, it.expiryDays ?: -1) },
    restore = {
        @Suppress("UNCHECKED_CAST")
        ScopeState(
            readTypes = (it[0] as List<String>).toSet(),
            allowWrite = it[1] as Boolean,
            allowedSensitive = (it[2] as List<String>).toSet(),
            autoAllow = it[3] as Boolean,
            expiryDays = (it[4] as Int).takeIf { d -> d >= 0 },
        )
    },
)

/**
 * The full scope editor: a group/check section per event-type cluster plus the
 * sensitive-data, access and expiry blocks.
 *
 * @param catalog groups → `(eventType key, pretty label)`. Empty ⇒ the empty-state guidance.
 * @param state the scope being composed.
 */
@Composable
fun ScopeEditor(
    catalog: List<Pair<String, List<Pair<String, String>>>>,
    state: ScopeState,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The guidance replaces only the type groups. The sensitive, access and expiry blocks
        // still render below it.
        if (catalog.isEmpty()) {
            Text(
                "No data types yet — log something first, then you can pick what to share.",
                color = OhdColors.Muted,
                fontSize = 13.sp,
                fontFamily = ohdBody,
            )
        }
        for ((group, types) in catalog) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OhdSectionHeader(group)
                // For an empty type list this is true, so the link reads "Clear".
                val allOn = types.all { it.first in state.readTypes }
                Text(
                    text = if (allOn) "Clear" else "All",
                    modifier = Modifier.clickable {
                        val ids = types.map { it.first }
                        // Clear removes only this group's keys, and All adds them, so selections
                        // in other groups are untouched. Adding a key that is already present is a
                        // no-op on a set.
                        state.readTypes = if (allOn) state.readTypes - ids.toSet() else state.readTypes + ids
                    }.padding(8.dp),
                    color = OhdColors.Red,
                    fontSize = 12.sp,
                    fontFamily = ohdBody,
                )
            }
            for ((type, label) in types) {
                CheckRow(label, type in state.readTypes) { state.toggle(type) }
            }
        }
        OhdSectionHeader("SENSITIVE DATA")
        Text(
            "Off by default. Turn on only what this share may include.",
            color = OhdColors.Muted,
            fontSize = 12.sp,
            fontFamily = ohdBody,
        )
        for ((cls, label) in SENSITIVE_CLASSES) {
            CheckRow(label, cls in state.allowedSensitive) {
                // Flips membership of this class only.
                state.allowedSensitive = if (cls in state.allowedSensitive) state.allowedSensitive - cls else state.allowedSensitive + cls
            }
        }
        OhdSectionHeader("ACCESS")
        CheckRow("Let them add data too (write)", state.allowWrite) { state.allowWrite = !state.allowWrite }
        CheckRow("Auto-allow (no approval each access)", state.autoAllow) { state.autoAllow = !state.autoAllow }
        OhdSectionHeader("EXPIRES")
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for ((label, days) in EXPIRY_CHOICES) {
                OhdButton(
                    label = label,
                    onClick = { state.expiryDays = days },
                    variant = if (state.expiryDays == days) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                )
            }
        }
    }
}

/**
 * Group an event-type list into the picker's group/check sections, keyed by the
 * domain prefix (the first `.`-segment), e.g. `measurement.*` → MEASUREMENTS,
 * `medication.*` → MEDICATIONS, ….
 * Returns non-empty groups in a stable, meaningful order (the known buckets
 * first, any unknown domain after).
 *
 * @param types the live type keys (e.g. `measurement.glucose`).
 * @return list of `(groupLabel, [(typeKey, prettyLabel)])`.
 */
fun groupEventTypes(types: List<String>): List<Pair<String, List<Pair<String, String>>>> {
    // Known domain prefix → group label, in display order.
    val known = listOf(
        "measurement" to "MEASUREMENTS",
        "medication" to "MEDICATIONS",
        "symptom" to "SYMPTOMS",
        "food" to "FOOD",
        "activity" to "ACTIVITY",
        "clinical" to "CLINICAL RECORDS",
        "profile" to "HEALTH FACTS",
        "form" to "CUSTOM FORMS",
    )
    // A key with no '.' keeps the whole string as its domain, so "weight" forms its own group
    // "WEIGHT" with the label "Weight".
    val byDomain = types.groupBy { it.substringBefore('.', it) }
    val out = mutableListOf<Pair<String, List<Pair<String, String>>>>()
    for ((prefix, label) in known) {
        // Known buckets with no members are skipped, so no empty group is emitted.
        val members = byDomain[prefix] ?: continue
        val entries = members.sorted().map { it to prettyType(it) }
        if (entries.isNotEmpty()) out += label to entries
    }
    // Any domain not covered by a known bucket — listed after, under its own uppercased label.
    for ((prefix, members) in byDomain.filterKeys { it !in known.map { p -> p.first } }) {
        // Unknown domains follow their first appearance in the input, while the keys inside each
        // group are sorted. Duplicate keys in the input stay, so they show as duplicate rows.
        out += prefix.uppercase() to members.sorted().map { it to prettyType(it) }
    }
    return out
}

/** A human label for an event-type key: strip the domain prefix, de-snake, capitalise. */
private fun prettyType(t: String): String =
    t.substringAfter('.', t).replace('_', ' ').replaceFirstChar { it.uppercase() }

/** A single leaf row: label on the left, a toggle on the right. Whole row is tappable. */
@Composable
private fun CheckRow(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle() }
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = OhdColors.Ink,
            fontSize = 14.sp,
            fontWeight = if (checked) FontWeight.W500 else FontWeight.W400,
            fontFamily = ohdBody,
        )
        OhdToggle(checked = checked, onCheckedChange = { onToggle() })
    }
}
