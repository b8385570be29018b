/*
 * Forwards the id unchanged to onChange and returns that callback's result.
 */
package com.velnomex.connect.ui.screens

internal fun reportAreaId(onChange: (String) -> Unit, id: String) = onChange(id)
