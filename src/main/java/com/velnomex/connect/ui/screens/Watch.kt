package com.velnomex.connect.ui.screens

// ---------------------------------------------------------------------------
// Data
// ---------------------------------------------------------------------------

private data class Watch(
    val watchId: String,
    val metric: String,
    val label: String?,
    val schedule: String?,
    val caseId: String?,
    val quick: Boolean,
)
