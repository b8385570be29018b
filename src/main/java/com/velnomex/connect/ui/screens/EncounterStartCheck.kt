package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

/** Clears the starting flag and reports either the started case or the failure message. */
internal fun reportStartResult(
    caseId: String?,
    onError: (String) -> Unit,
    res: Result<*>,
    onStarted: (String) -> Unit,
    starting: MutableState<Boolean>,
) {
    starting.value = false
    // A null or blank caseId counts as failure, even when res succeeded.
    if (caseId.isNullOrBlank()) onError(res.exceptionOrNull()?.message ?: "Couldn't start")
    else onStarted(caseId)
}
