/*
 * Force-closes a case with a reason, then signals a refresh.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.CaseSummary
import com.velnomex.connect.data.StorageRepository

internal suspend fun casesScreenForceClose(
    c: CaseSummary,
    reason: String,
    refreshTick: androidx.compose.runtime.MutableState<Int>,
) {
    StorageRepository.forceCloseCase(c.ulid, reason)
    // Observers of this counter reload once the close call returns.
    refreshTick.value = refreshTick.value + 1
}
