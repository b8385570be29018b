/*
 * Issues a retrospective grant for a case, then on the main thread closes the sheet, clears its
 * target and refreshes the list.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.material3.SheetState
import com.velnomex.connect.data.CaseSummary
import com.velnomex.connect.data.CreateGrantInput
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun casesScreenIssueGrant(
    target: CaseSummary,
    input: CreateGrantInput,
    sheetState: SheetState,
    retroForState: androidx.compose.runtime.MutableState<CaseSummary?>,
    refreshTick: androidx.compose.runtime.MutableState<Int>,
) {
    StorageRepository.issueRetrospectiveGrant(target.ulid, input)
    // Switches to Main for the sheet and state updates, whatever dispatcher the caller uses.
    withContext(Dispatchers.Main) {
        casesScreenHideAndRefresh(sheetState, retroForState, refreshTick)
    }
}
