/*
 * Ends a sync: clears the busy flag and toasts a message chosen by the count n.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

internal fun deviceDetailSyncNow(
    onToast: (String) -> Unit,
    n: Int,
    busyState: MutableState<Boolean>,
    refreshState: MutableState<Int>,
) {
    busyState.value = false
    // A negative count stands for a failed sync.
    onToast(if (n > 0) "Synced $n readings" else if (n < 0) "Sync failed" else "No new readings")
    // Gives refreshState a new value after each sync.
    refreshState.value++
}
