/*
 * Holds a storage key, a display label and a nullable color string.
 */
package com.velnomex.connect.ui.components

data class SwatchOption(
    val storeKey: String,
    val label: String,
    val color: String?,
)
