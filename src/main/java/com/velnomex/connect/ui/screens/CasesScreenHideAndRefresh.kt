/*
 * Dismisses the bottom sheet, clears the case it targeted, and bumps the refresh counter.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.material3.SheetState
import com.velnomex.connect.data.CaseSummary

internal suspend fun casesScreenHideAndRefresh(
    sheetState: SheetState,
    retroForState: androidx.compose.runtime.MutableState<CaseSummary?>,
    refreshTick: androidx.compose.runtime.MutableState<Int>,
) {
    // Suspends until the sheet is hidden.
    sheetState.hide()
    retroForState.value = null
    refreshTick.value = refreshTick.value + 1
}
