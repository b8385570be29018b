/*
 * Hides a Material3 sheet from a coroutine.
 */
package com.velnomex.connect.ui.screens._shared

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

/**
 * Hide the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun hideSheet(state: SheetState) {
    // Suspends until the hide animation ends or is cancelled.
    state.hide()
}
