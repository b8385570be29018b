/*
 * Clears the deleting flag for either outcome, then toasts the deleted count, e.g. "Deleted 3
 * events", or the failure message.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState

internal suspend fun reportDeleteResult(
    res: Result<Long>,
    deleting: MutableState<Boolean>,
    onToast: (String) -> Unit,
) {
    deleting.value = false
    res
        .onSuccess { onToast("Deleted $it events") }
        .onFailure { onToast("Couldn't delete: ${it.message}") }
}
