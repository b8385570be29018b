/*
 * Display row for a recent dose, with a flag for skipped doses.
 */
package com.velnomex.connect.ui.screens

internal data class RecentDose(
    val doseText: String,
    val whenText: String,
    val skipped: Boolean,
)
