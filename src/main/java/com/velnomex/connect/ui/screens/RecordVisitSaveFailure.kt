/*
 * Clears the saving flag and reports the failure's message, with a fixed fallback text when the
 * failure has no message.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

private fun recordVisitSaveFailure(
    onError: (String) -> Unit,
    visitRes: Result<*>,
    saving: MutableState<Boolean>,
) {
    saving.value = false
    onError(visitRes.exceptionOrNull()?.message ?: "Couldn't record the encounter")
}
