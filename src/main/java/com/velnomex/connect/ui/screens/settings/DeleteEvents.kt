/*
 * Deletes remote events through the repository and hands the result to reportDeleteResult.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteEvents(
    deleting: MutableState<Boolean>,
    onToast: (String) -> Unit,
) {
    val res = StorageRepository.deleteRemoteEvents()
    // Switch to Main so the flag reset and toast run there.
    withContext(Dispatchers.Main) {
        reportDeleteResult(res, deleting, onToast)
    }
}
