/*
 * Applies a grant re-issue result to screen state: on success it saves the new token under its
 * grant ULID, shows it, toasts and bumps a refresh counter; on failure it only toasts the error
 * message.
 */
package com.velnomex.connect.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velnomex.connect.data.CreateGrantResult
import com.velnomex.connect.data.GrantTokenStore

internal fun applyReissueResult(
    result: kotlin.Result<CreateGrantResult>,
    context: Context,
    onToast: (String) -> Unit,
    reissuedTokenState: MutableState<String?>,
    refreshTickState: MutableState<Int>,
) {
    // Each success raises the tick by one, e.g. 3 to 4, so readers of it recompose.
    result.fold(
        onSuccess = { createResult ->
            // Persist the freshly-minted token against its new ULID.
            GrantTokenStore.save(context, createResult.grantUlid, createResult.token)
            reissuedTokenState.value = createResult.token
            onToast("Re-issued share link below.")
            refreshTickState.value = refreshTickState.value + 1
        },
        onFailure = { e -> onToast("Re-issue failed: ${e.message}") },
    )
}
