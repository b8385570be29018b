package com.velnomex.connect.ui.screens

/** Amount chosen for a medication: a preset by index, or custom typed text. */
internal sealed interface AmountSelection {
    /** Index of the chosen preset amount. */
    data class Preset(val index: Int) : AmountSelection

    /** Custom typed amount. */
    data class Custom(val text: String) : AmountSelection
}
