package com.velnomex.connect.ui.screens

/** Which medication add sheet is shown; [quick] marks the quick variant. */
internal enum class AddKind(val quick: Boolean) {
    /**
     * MyMeds opens the quick sheet; OnHand opens the non-quick one.
     */
    MyMeds(true),
    OnHand(false),
}
