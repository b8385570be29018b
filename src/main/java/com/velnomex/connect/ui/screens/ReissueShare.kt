/*
 * Re-issues a share by creating a new grant from an existing grant's template, then applies the
 * result to screen state on the main thread.
 */
package com.velnomex.connect.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velnomex.connect.data.GrantSummary
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.toCreateInput

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reissueShare(
    grant: GrantSummary,
    context: Context,
    onToast: (String) -> Unit,
    reissuedTokenState: MutableState<String?>,
    refreshTickState: MutableState<Int>,
) {
    // Mint a fresh grant with the same template.
    val result = StorageRepository.createGrant(grant.toCreateInput())
    // Switching to Main makes the MutableState writes and toast callback run on the UI thread,
    // whatever dispatcher called this.
    withContext(Dispatchers.Main) {
        applyReissueResult(result, context, onToast, reissuedTokenState, refreshTickState)
    }
}
