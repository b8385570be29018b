/*
 * Forwards id, min and max unchanged to onChange and returns its result.
 */
package com.velnomex.connect.ui.screens

internal fun reportMarkerParams(
    onChange: (id: String, min: String, max: String) -> Unit,
    id: String,
    min: String,
    max: String,
) = onChange(id, min, max)
