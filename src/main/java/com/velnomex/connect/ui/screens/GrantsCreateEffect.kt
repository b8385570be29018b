/*
 * Handles a grant-creation result: success saves the token, publishes the share result and bumps
 * the refresh counter, while failure sets an error message. Both outcomes then close the create
 * sheet.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.CreateGrantResult
import com.velnomex.connect.data.GrantTemplates
import com.velnomex.connect.data.GrantTokenStore

/**
 * Persist the freshly-minted grant token + surface the share-link sheet,
 * then hide the create sheet.
 */
internal suspend fun handleCreateGrant(
    result: Result<CreateGrantResult>,
    sheetState: SheetState,
    ctx: Context,
    tplId: GrantTemplates.Id,
    label: String,
    lastShare: MutableState<CreateGrantResult?>,
    refreshTick: MutableState<Int>,
    error: MutableState<String?>,
    showCreate: MutableState<Boolean>,
) {
    // On failure, a null exception message falls back to the exception's simple class name.
    result.fold(
        onSuccess = { share ->
            // Persist the token before showing the share result.
            GrantTokenStore.save(ctx, grantUlid = share.grantUlid, token = share.token)
            lastShare.value = share
            refreshTick.value += 1
            Log.i(
                "OhdGrants",
                "createGrant ok: tpl=$tplId label=$label",
            )
        },
        onFailure = {
            error.value = "Create grant failed: ${it.message ?: it::class.java.simpleName}"
            Log.e("OhdGrants", "createGrant failed: tpl=$tplId label=$label", it)
        },
    )
    // hide() suspends until the sheet animation ends, so showCreate is cleared only after the
    // sheet is hidden.
    sheetState.hide()
    showCreate.value = false
}
