package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.PutEventOutcome
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Logs [g] grams of [item], then switches to Main to clear the submitting
 * flag and report the outcome through [onLogged] or [onError].
 */
suspend fun submitFoodLogging(
    item: FoodItem,
    g: Double,
    macros: ResolvedMacros,
    onLogged: (String) -> Unit,
    onError: (String) -> Unit,
    submitting: MutableState<Boolean>,
) {
    val outcome = logFood(item, g, macros)
    withContext(Dispatchers.Main) {
        // Cleared before reporting, so whichever callback runs sees submitting already false.
        submitting.value = false
        // Pending goes to onLogged; only the Committed message shows grams and kcal.
        when (outcome) {
            is PutEventOutcome.Committed ->
                onLogged("Logged ${formatGrams(g)} g ${item.name} — ${macros.kcal} kcal")
            is PutEventOutcome.Pending -> onLogged("Pending review — ${item.name}")
            is PutEventOutcome.Error -> onError("Couldn't log: ${outcome.message}")
        }
    }
}
