/*
 * Loads one case's detail into Compose state, recording or clearing a load error, then replaces
 * its timeline.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.CaseDetail
import com.velnomex.connect.data.CaseSummary
import com.velnomex.connect.data.StorageRepository

internal suspend fun caseCardLoad(
    case: CaseSummary,
    detailState: androidx.compose.runtime.MutableState<CaseDetail>,
    loadErrorState: androidx.compose.runtime.MutableState<String?>,
    timelineState: androidx.compose.runtime.MutableState<List<TimelineItem>>,
) {
    StorageRepository.getCase(case.ulid)
        .onSuccess {
            detailState.value = it
            // A successful reload clears any earlier error, while a failure leaves the previous
            // detail in place.
            loadErrorState.value = null
        }
        .onFailure { e -> loadErrorState.value = "Couldn't load: ${e.message}" }

    // Runs whether or not the detail load failed.
    timelineState.value = loadTimeline(case.ulid)
}
