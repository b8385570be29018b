package com.velnomex.connect.ui.screens

// ---------------------------------------------------------------------------
// Data
// ---------------------------------------------------------------------------

internal data class Watch(
    val watchId: String,
    val metric: String,
    val label: String?,
    val schedule: String?,
    val caseId: String?,
    val quick: Boolean,
)
