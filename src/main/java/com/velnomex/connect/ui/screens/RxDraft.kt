package com.velnomex.connect.ui.screens

/** The fields collected for a new prescription, kept as entered text. */
internal data class RxDraft(
    val name: String,
    val dose: String,
    val unit: String,
    val frequency: String,
    val schedule: String,
)
