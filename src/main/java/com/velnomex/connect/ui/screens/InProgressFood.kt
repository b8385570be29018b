package com.velnomex.connect.ui.screens

/**
 * A food entry that is still in progress on the home screen.
 */
data class InProgressFood(
    val correlationId: String,
    val name: String,
    /** Start time in milliseconds. */
    val startedAtMs: Long,
    /** Portion weight in grams, if known. */
    val grams: Double?,
)
