package com.velnomex.connect.ui.screens.settings

/** The three supported trigger families, each with its picker label. */
internal enum class TriggerKind(val label: String) {
    Event("When I log…"),
    Threshold("When a reading crosses…"),
    Schedule("On a schedule…"),
}
