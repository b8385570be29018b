/*
 * A value record for one timeline event, compared field by field through data-class equality.
 */
package com.velnomex.connect.ui.screens

internal data class TimelineItem(
    val ulid: String,
    val eventType: String,
    val groupKey: String,
    val sub: String?,
    val value: String?,
    val tsMs: Long,
)
