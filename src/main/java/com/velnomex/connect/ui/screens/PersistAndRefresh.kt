package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableIntState
import com.velnomex.connect.data.FormSubmit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist a form submission, bump the refresh tick, and surface the result.
 * `onLog` is invoked on the main thread so it can mutate Compose state.
 */
private suspend fun persistAndRefresh(
    submit: FormSubmit,
    refreshTick: MutableIntState,
    onLog: (String, Int) -> Unit,
) {
    val (text, severity) = persistSymptomForm(submit)
    // Bumped only after persistence returns, so anything keyed on the tick reloads data that
    // includes this submission.
    refreshTick.intValue++
    withContext(Dispatchers.Main) { onLog(text, severity) }
}
