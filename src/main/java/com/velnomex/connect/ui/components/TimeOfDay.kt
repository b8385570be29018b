/*
 * Each slot pairs a label with an anchor; Bedtime's anchor repeats its label.
 */
package com.velnomex.connect.ui.components

internal enum class TimeOfDay(val label: String, val anchor: String) {
    Morning("morning", "breakfast"),
    Evening("evening", "dinner"),
    Bedtime("bedtime", "bedtime"),
}
