/*
 * Six form categories, where each label is its constant's name in lowercase.
 */
package com.velnomex.connect.data

// Top-level form categories.

enum class FormEntryKind(val label: String) {
    MEASUREMENT("measurement"),
    MEDICATION("medication"),
    DIAGNOSIS("diagnosis"),
    FACT("fact"),
    SYMPTOM("symptom"),
    NOTE("note"),
}
