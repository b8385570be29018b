package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.GrantSummary
import com.velnomex.connect.data.StorageRepository

/**
 * One-shot grant load. On success populates `grants` and clears the
 * error; on failure reports the error message.
 */
internal suspend fun loadGrants(
    grants: MutableState<List<GrantSummary>>,
    error: MutableState<String?>,
) {
    // On failure `grants` keeps its previous value, so the last loaded list stays visible
    // alongside the error.
    StorageRepository.listGrants().fold(
        onSuccess = {
            grants.value = it
            error.value = null
        },
        onFailure = { error.value = "Couldn't load grants: ${it.message}" },
    )
}
