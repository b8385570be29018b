package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Finish an in-progress food entry. Calls [finishConsumption] on the
 * caller's dispatcher, then switches to the Main dispatcher to drive the
 * toast + refresh state via [showFinishOutcome].
 */
internal suspend fun finishFoodEntry(
    entry: InProgressFood,
    onToast: (String) -> Unit,
    refreshTick: MutableState<Int>,
) {
    val outcome = finishConsumption(entry)
    // The toast and refreshTick write always run on Main, whichever dispatcher ran
    // finishConsumption.
    withContext(Dispatchers.Main) {
        showFinishOutcome(outcome, onToast, entry, refreshTick)
    }
}
