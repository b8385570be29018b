/*
 * Creates a grant through the storage repository, then switches to the main thread. On success it
 * saves the returned token, publishes it, and bumps the refresh counter. On failure it sets an
 * error message. In both cases it closes the create sheet afterwards.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.CreateGrantInput
import com.velnomex.connect.data.GrantTokenStore
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateGrantAction(
    private val input: CreateGrantInput,
    private val sheetState: SheetState,
    private val ctx: Context,
    private val lastToken: MutableState<String?>,
    private val refreshTick: MutableState<Int>,
    private val error: MutableState<String?>,
    private val showCreate: MutableState<Boolean>,
) {
    suspend fun run() {
        // This call runs on whatever dispatcher the caller uses; its Result is only read after the
        // switch below.
        val r = StorageRepository.createGrant(input)
        // State updates and sheet dismissal happen on the main thread.
        withContext(Dispatchers.Main) {
            r.fold(
                onSuccess = { created ->
                    GrantTokenStore.save(ctx, created.grantUlid, created.token)
                    lastToken.value = created.token
                    refreshTick.value++
                },
                onFailure = { e ->
                    error.value = "Create share failed: ${e.message}"
                },
            )
            // This runs after either branch, so a failed create still hides the sheet and clears
            // the visibility flag.
            sheetState.hide()
            showCreate.value = false
        }
    }
}
