/*
 * Hides the revoke dialog, confirms with a toast, then navigates back.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

internal fun finishRevoke(
    onToast: (String) -> Unit,
    onBack: () -> Unit,
    showRevokeState: MutableState<Boolean>,
) {
    showRevokeState.value = false
    onToast("Share revoked.")
    onBack()
}
