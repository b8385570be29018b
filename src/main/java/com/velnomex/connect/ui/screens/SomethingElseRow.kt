/*
 * Renders a fixed list row labelled "Something else"; tapping it only sets the caller's customOpen
 * flag to true, never back to false.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.ui.components.OhdValueRow

@Composable
private fun LazyItemScope.SomethingElseRow(customOpen: MutableState<Boolean>) {
    OhdValueRow(
        label = "Something else",
        hint = "free text · severity",
        origin = "symptom.other",
        onClick = { customOpen.value = true },
    )
}
