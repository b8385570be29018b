package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

internal fun deviceDetailSyncNow(
    onToast: (String) -> Unit,
    n: Int,
    busyState: MutableState<Boolean>,
    refreshState: MutableState<Int>,
) {
    busyState.value = false
    // Zero or negative counts both show "No new readings".
    onToast(if (n > 0) "Synced $n readings" else "No new readings")
    // The counter is incremented after the toast.
    refreshState.value++
}
