package com.velnomex.connect.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velnomex.connect.ui.components.OhdSectionHeader

/**
 * The CUSTOM FORMS section header; its action opens the measurement chooser.
 */
internal class CustomFormsHeaderItem(private val chooserOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This action opens the same chooser as the TRACKED header by setting chooserOpen to true,
        // never false.
        OhdSectionHeader("CUSTOM FORMS", onAdd = {
            chooserOpen.value = true
        })
    }
}
