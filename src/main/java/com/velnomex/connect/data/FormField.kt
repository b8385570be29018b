package com.velnomex.connect.data

/**
 * One field in an authored form.
 *
 * The **path** is what a value resolves against — a `data.*` path (the payload)
 * or `event.*` (event-level).
 */
data class FormField(
    /** stable id / visible label */
    val name: String,
    /** where the value lives: `data.*` (payload) or `event.*` */
    val path: String,
    val kind: FieldKind,
    /** the measurement channel this field feeds, if any */
    val channel: String? = null,
    /** preset unit; null = none fixed */
    val unit: String? = null,
    /** the selectable options */
    val options: List<FieldOption> = emptyList(),
    /** numeric bounds */
    val min: Double? = null,
    val max: Double? = null,
    /** numeric step */
    val step: Double? = null,
    val required: Boolean = false,
    /** a hint rendered with the field */
    val notes: String? = null,
    /** an image id for the field */
    val image: String? = null,
)
