package com.velnomex.connect.ui.screens.settings

/**
 * Decoded fact row. [primary] / [secondary] / [value] are display texts
 * taken from the fact's field map, which is kept in [raw].
 */
internal data class Fact(
    val factId: String,
    val primary: String,
    val secondary: String?,
    val value: String?,
    val raw: Map<String, String>,
)
