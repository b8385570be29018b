package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.ShareResponders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Activates remote access on the IO dispatcher, clears [busy], then stores the new binding
 * or reports the failure through [onToast].
 */
internal suspend fun activateRemoteAccess(
    ctx: Context,
    shareId: String,
    shareLabel: String,
    host: String,
    busy: MutableState<Boolean>,
    onToast: (String) -> Unit,
    binding: MutableState<ShareResponders.Binding?>,
) {
    val result =
        withContext(Dispatchers.IO) {
            activateRemoteAccessResult(
                ctx = ctx,
                shareId = shareId,
                shareLabel = shareLabel,
                host = host,
            )
        }
    // Cleared before the result is checked, so success and failure both end the busy state. This
    // runs on the caller's dispatcher once withContext returns.
    busy.value = false
    result
        .onSuccess { newBinding ->
            binding.value = newBinding
            // The toast comes after the binding is stored, so it never runs ahead of the new
            // state.
            onToast("Remote access activated.")
        }
        .onFailure { e ->
            onToast("Activation failed: ${e.message}")
        }
}
