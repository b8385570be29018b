/*
 * Draws a section header whose add action writes to a MutableState shared with the caller, so any
 * composable reading that same flag reacts when it flips.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.ui.components.OhdSectionHeader

/**
 * The TRACKED section header; its action opens the measurement chooser.
 */
@Suppress("ClassName")
internal class TrackedHeaderItem(private val chooserOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This only ever sets the flag to true; taps while it is already true change nothing, and
        // resetting it is left to the flag's other holders.
        OhdSectionHeader("TRACKED", onAdd = {
            chooserOpen.value = true
        })
    }
}
