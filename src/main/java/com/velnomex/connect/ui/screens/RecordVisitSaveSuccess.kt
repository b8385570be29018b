/*
 * Runs after an encounter saves. It clears the saving flag, builds a one-line confirmation from
 * the entered state, passes it to onSaved and then navigates back. It reads the draft lists and
 * text fields but does not reset them.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

private fun recordVisitSaveSuccess(
    onSaved: (String) -> Unit,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    prescriptions: MutableState<List<RxDraft>>,
    readings: MutableState<List<ReadingDraft>>,
    diagnoses: MutableState<List<String>>,
    practitioner: MutableState<String>,
    title: MutableState<String>,
    caseType: MutableState<String>,
) {
    saving.value = false
    // Only non-empty lists are counted, so 2 prescriptions and 1 diagnosis give "2 rx, 1 dx".
    val extras = buildList {
        if (prescriptions.value.isNotEmpty()) add("${prescriptions.value.size} rx")
        if (readings.value.isNotEmpty()) add("${readings.value.size} reading")
        if (diagnoses.value.isNotEmpty()) add("${diagnoses.value.size} dx")
    }.joinToString(", ")
    // A blank practitioner adds nothing; otherwise the trimmed name follows " with ".
    val personNote = if (practitioner.value.isBlank()) "" else " with ${practitioner.value.trim()}"
    // Without a title, the case type's label is used. first throws if caseType has no entry in
    // ENCOUNTER_TYPES.
    val name = title.value.trim().ifBlank {
        ENCOUNTER_TYPES.first { it.first == caseType.value }.second
    }
    // The extras follow a middle dot only when at least one list had items.
    onSaved(
        "Recorded $name$personNote" +
            if (extras.isNotEmpty()) " · $extras" else "",
    )
    onBack()
}
