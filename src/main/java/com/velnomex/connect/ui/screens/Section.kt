package com.velnomex.connect.ui.screens

/** The page sections, each with its display title. */
internal enum class Section(val title: String) {
    /**
     * Declaration order fixes each entry's ordinal and its place in entries.
     */
    NOTE("Note"),
    MEASUREMENTS("Measurements"),
    MEDICATIONS("Medications"),
    DIAGNOSES("Diagnoses"),
    FACTS("Facts"),
    SYMPTOMS("Symptoms"),
}
