package com.velnomex.connect.ui.components

/** Timing relative to a meal. */
internal enum class Relation(val label: String) {
    /**
     * label holds the display text, so With shows "with food" rather than its name.
     */
    Before("before"),
    With("with food"),
    After("after"),
}
