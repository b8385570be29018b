package com.velnomex.connect.data

/**
 * One logged dose of a regimen, either taken or skipped.
 */
data class DoseTaken(
    val name: String,
    val regimenId: String,
    val doseValue: Double?,
    val doseUnit: String?,
    val skipped: Boolean,
    val timestampMs: Long,
)
