package com.velnomex.connect.ui.screens

import kotlinx.serialization.Serializable

/**
 * Packaging composite — what the container is made of.
 *
 * Every field is optional.
 */
@Serializable
data class Packaging(
    val material: String? = null,
    val format: String? = null,
    val recyclable: Boolean? = null,
    val recycledContentPct: Int? = null,
    val notes: String? = null,
) {
    /** True if nothing has been entered. */
    fun isBlank(): Boolean =
        material == null
            && format == null
            && recyclable == null
            && recycledContentPct == null
            && notes.isNullOrBlank()
}
