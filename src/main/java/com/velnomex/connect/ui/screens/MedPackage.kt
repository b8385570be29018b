/*
 * Models one held medication package and derives a display title and a dot-separated status line
 * from its lot, dose counts, status and expiry.
 */
package com.velnomex.connect.ui.screens

/** A held package of a medication. */
data class MedPackage(
    val packageId: String,
    val name: String,
    val regimenId: String?,
    val lot: String,
    val expiry: String,
    val serial: String,
    val gtin: String,
    val dosesTotal: Int?,
    val dosesLeft: Int?,
    val status: String,
) {
    /** True when the package is marked used or some doses have been taken. */
    val opened: Boolean
        get() = status == "used" || (dosesLeft != null && dosesTotal != null && dosesLeft < dosesTotal)

    /**
     * A blank lot falls back to "Package", so lot "A12" gives "Lot A12".
     */
    fun title(): String = lot.takeIf { it.isNotBlank() }?.let { "Lot $it" } ?: "Package"

    /**
     * Only non-null parts are joined, and an empty result reads "on hand". For example, 3 left of
     * 10 with a blank expiry gives "opened · 3 of 10 doses".
     */
    fun sub(): String = listOfNotNull(
        if (opened) "opened" else if (dosesLeft != null || dosesTotal != null) "unopened" else null,
        when {
            dosesLeft != null && dosesTotal != null -> "$dosesLeft of $dosesTotal doses"
            // When only one count is known, that count is shown alone.
            dosesLeft != null -> "$dosesLeft doses"
            dosesTotal != null -> "$dosesTotal doses"
            else -> null
        },
        expiry.takeIf { it.isNotBlank() }?.let { "expires $it" },
    ).joinToString(" · ").ifBlank { "on hand" }
}
