package com.velnomex.connect.ui.screens

/**
 * Minimal prescription metadata: name, dose, frequency, schedule and case,
 * plus whether the medication is on hand and marked as quick.
 */
internal data class Regimen(
    val regimenId: String,
    val name: String,
    val doseValue: Double?,
    val doseUnit: String?,
    val frequency: String?,
    val schedule: String?,
    val caseId: String?,
    val onHand: Boolean,
    val quick: Boolean,
)
