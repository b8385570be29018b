package com.velnomex.connect.ui.screens.settings

/** The three supported trigger families, each with its picker label. */
private enum class TriggerKind(val label: String) {
    /**
     * Private, so only code in this file can use these kinds.
     */
    Event("When I log…"),
    Threshold("When a reading crosses…"),
    Schedule("On a schedule…"),
}
