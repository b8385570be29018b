/*
 * Fetches the case list into Compose state, clearing the error on success or setting a message on
 * failure.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.CaseSummary
import com.velnomex.connect.data.StorageRepository

internal suspend fun casesScreenLoad(
    casesState: androidx.compose.runtime.MutableState<List<CaseSummary>>,
    errorState: androidx.compose.runtime.MutableState<String?>,
) {
    // On failure, casesState keeps its earlier list.
    StorageRepository.listCases(true)
        .onSuccess {
            casesState.value = it
            errorState.value = null
        }
        .onFailure { e -> errorState.value = "Couldn't load care: ${e.message}" }
}
