package com.velnomex.connect.ui.screens

/** One serving: a label and its weight in grams, kept as entered text. */
internal data class ServingDraft(
    val label: String,
    val grams: String,
)
