/*
 * Row data for a recently logged symptom; severity and note may be absent.
 */
package com.velnomex.connect.ui.screens

internal data class RecentSymptom(
    val ulid: String,
    val name: String,
    val severity: String?,
    val note: String?,
    val tsMs: Long,
    val eventType: String,
)
