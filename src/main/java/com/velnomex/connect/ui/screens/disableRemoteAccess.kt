package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.ShareResponders
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Disable the relay binding off the main thread, then clear it locally. */
internal suspend fun disableRemoteAccess(
    onToast: (String) -> Unit,
    ctx: Context,
    shareId: String,
    busy: MutableState<Boolean>,
    binding: MutableState<ShareResponders.Binding?>,
) {
    withContext(Dispatchers.IO) { deactivateRemoteAccessOnIo(ctx, shareId) }
    busy.value = false
    // The binding is cleared only after the IO call returns, so the UI keeps it until deactivation
    // completes.
    binding.value = null
    onToast("Remote access disabled.")
}
