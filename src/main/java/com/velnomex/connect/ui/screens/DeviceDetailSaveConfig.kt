/*
 * Puts an already saved session into screen state and shows a confirmation toast.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.devices.Session

internal fun deviceDetailSaveConfig(
    next: Session?,
    onToast: (String) -> Unit,
    sessionState: MutableState<Session?>,
) {
    sessionState.value = next
    onToast("Saved")
}
