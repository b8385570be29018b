package com.velnomex.connect.ui.screens

/** Per-entry medication detail. */
internal data class MedDetail(
    val name: String,
    val doseValue: Double?,
    val doseUnit: String?,
    val schedule: String,
    val scheduleParts: List<String>,
    val prescribedBy: PrescribedBy?,
    val caseId: String?,
    val onHand: Boolean,
    val quick: Boolean,
    val packages: List<MedPackage>,
    val supply: String?,
    val recent: List<RecentDose>,
)
