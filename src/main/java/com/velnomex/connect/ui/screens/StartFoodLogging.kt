package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.PutEventOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs a "food started" event for [item], then switches to Main to clear
 * the submitting flag and report the outcome through [onLogged] or [onError]
 * (mirrors [submitFoodLogging]).
 */
suspend fun startFoodLogging(
    item: FoodItem,
    g: Double,
    macros: ResolvedMacros,
    correlationId: String,
    onLogged: (String) -> Unit,
    onError: (String) -> Unit,
    submitting: MutableState<Boolean>,
) {
    // Runs on the caller's dispatcher; only the flag reset and the callbacks move to Main.
    val outcome = logFoodStarted(item, g, macros, correlationId)
    withContext(Dispatchers.Main) {
        submitting.value = false
        // Pending is reported through onLogged, not onError, and the flag is already cleared for
        // every outcome.
        when (outcome) {
            is PutEventOutcome.Committed -> onLogged("Started ${item.name}. Tap 'Finish' on Food when done.")
            is PutEventOutcome.Pending -> onLogged("Pending review — start ${item.name}")
            is PutEventOutcome.Error -> onError("Couldn't start: ${outcome.message}")
        }
    }
}
