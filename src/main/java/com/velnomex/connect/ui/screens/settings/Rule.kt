package com.velnomex.connect.ui.screens.settings

/** A rule with a trigger, an action and a display label. */
data class Rule(
    val id: String,
    val trigger: String,
    val action: String,
    val label: String,
)
