package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.velnomex.connect.data.PutEventOutcome

/**
 * Render the outcome of a [finishConsumption] call. Committed and Pending
 * both toast and bump the refresh tick; errors surface the message verbatim.
 */
internal suspend fun showFinishOutcome(
    outcome: PutEventOutcome,
    onToast: (String) -> Unit,
    entry: InProgressFood,
    refreshTick: MutableState<Int>,
) {
    // Pending also bumps the tick so the list reloads. Error leaves the tick alone, so the list is
    // not reloaded.
    when (outcome) {
        is PutEventOutcome.Committed -> {
            onToast("Finished ${entry.name}.")
            refreshTick.value += 1
        }
        is PutEventOutcome.Pending -> {
            onToast("Pending review — finish ${entry.name}")
            refreshTick.value += 1
        }
        is PutEventOutcome.Error -> {
            onToast("Couldn't finish: ${outcome.message}")
        }
    }
}
