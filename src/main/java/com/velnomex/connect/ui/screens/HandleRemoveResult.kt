package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Surface the deletion outcome to the user. Success → toast + refresh tick;
 * failure → toast the error message and leave the list unchanged.
 */
internal fun handleRemoveResult(
    outcome: Result<Long>,
    onToast: (String) -> Unit,
    name: String,
    refreshTick: MutableState<Int>,
) {
    // On failure the tick is not bumped. An exception with a null message shows the generic retry
    // text.
    outcome.fold(
        onSuccess = {
            onToast("Removed $name")
            refreshTick.value += 1
        },
        onFailure = { e ->
            onToast(e.message ?: "Couldn't delete — try again")
        },
    )
}
