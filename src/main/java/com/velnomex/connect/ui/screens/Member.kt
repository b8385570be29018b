package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.FormDef

/** One entry in the list. [sub], [value], [meta] and [def] may be null. */
internal data class Member(
    val ulid: String,
    val section: Section,
    val eventType: String,
    val label: String,
    val sub: String?,
    val value: String?,
    val meta: String?,
    val def: FormDef?,
    val initial: Map<String, String>,
)
