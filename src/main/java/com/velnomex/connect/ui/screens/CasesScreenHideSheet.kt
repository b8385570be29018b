/*
 * Hides the given bottom sheet, suspending until its hide animation finishes.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.material3.SheetState

internal suspend fun casesScreenHideSheet(sheetState: SheetState) {
    sheetState.hide()
}
