/*
 * Revokes a share through the repository, then switches to the main thread to hide the revoke
 * dialog, toast and navigate back.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.velnomex.connect.data.StorageRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun revokeShare(
    shareId: String,
    onToast: (String) -> Unit,
    onBack: () -> Unit,
    showRevokeState: MutableState<Boolean>,
) {
    StorageRepository.revokeGrant(shareId, null)
    withContext(Dispatchers.Main) {
        finishRevoke(onToast, onBack, showRevokeState)
    }
}
