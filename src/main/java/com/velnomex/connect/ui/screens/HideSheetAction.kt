/*
 * Suspends until the given bottom sheet finishes its hide animation.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.material3.SheetState

internal class HideSheetAction(
    private val sheetState: SheetState,
) {
    suspend fun run() {
        sheetState.hide()
    }
}
