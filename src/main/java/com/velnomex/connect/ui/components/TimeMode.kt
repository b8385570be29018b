/*
 * Lists four scheduling modes, each carrying a fixed string in label.
 */
package com.velnomex.connect.ui.components

internal enum class TimeMode(val label: String) {
    ExactTimes("Times a day"),
    Interval("Every N"),
    TimeOfDay("Time of day"),
    AsNeeded("As needed"),
}
