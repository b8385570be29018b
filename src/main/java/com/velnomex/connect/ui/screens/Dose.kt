package com.velnomex.connect.ui.screens

/**
 * One taken or skipped dose.
 *
 * A dose matches a regimen by `regimenId` when set, or by a
 * case-insensitive name match.
 */
internal data class Dose(
    val regimenId: String,
    val name: String,
    val ts: Long,
    val doseValue: Double?,
    val doseUnit: String?,
    val skipped: Boolean,
) {
    fun matches(r: Regimen): Boolean {
        // An empty regimenId never matches, so such doses fall back to name.
        if (regimenId.isNotEmpty() && regimenId == r.regimenId) return true
        return name.isNotEmpty() && name.equals(r.name, ignoreCase = true)
    }

    /**
     * Unit is appended only when non-blank; no value gives null.
     */
    fun amountLabel(): String? = when {
        doseValue != null && !doseUnit.isNullOrBlank() -> "${doseValue.fmtDose()} $doseUnit"
        doseValue != null -> doseValue.fmtDose()
        else -> null
    }
}
