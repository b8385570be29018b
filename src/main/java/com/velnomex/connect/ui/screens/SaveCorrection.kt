/*
 * Saves edited fields as a correction that supersedes the original event, then reports the outcome
 * on the main thread.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.OhdEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun saveCorrection(
    original: OhdEvent,
    edited: MutableState<List<Pair<String, String>>>,
    parsedTs: Long?,
    crossinline onSaved: (String) -> Unit,
    crossinline onBack: () -> Unit,
    crossinline onError: (String) -> Unit,
) {
    // edited.value is read once here, so later changes to the state are not part of this save.
    val outcome = supersedeEvent(original, edited.value, parsedTs)
    withContext(Dispatchers.Main) {
        // Saved confirms and navigates back; Failed shows only its message and stays on screen.
        when (outcome) {
            is SaveOutcome.Saved -> {
                onSaved("Saved correction. Original kept for audit.")
                onBack()
            }
            is SaveOutcome.Failed -> {
                onError(outcome.message)
            }
        }
    }
}
