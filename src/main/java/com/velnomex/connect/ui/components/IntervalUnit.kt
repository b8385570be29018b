package com.velnomex.connect.ui.components

/** Interval unit with its short [token]. */
internal enum class IntervalUnit(val label: String, val token: String) {
    /**
     * Each token is the label's first letter: hour h, day d, week w.
     */
    Hour("hour", "h"),
    Day("day", "d"),
    Week("week", "w"),
}
