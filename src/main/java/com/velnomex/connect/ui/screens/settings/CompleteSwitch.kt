package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.screens._shared.StorageSignInResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Precondition: result must be StorageSignInResult.Success, otherwise the cast in swapStorage
 * throws out of this call.
 */
internal suspend fun completeSwitch(
    result: StorageSignInResult,
    localKeyHex: String,
    onToast: (String) -> Unit,
    remoteMode: MutableState<Boolean>,
    signInError: MutableState<String?>,
) {
    // The swap runs on Dispatchers.IO; remoteMode is only updated once it
    // succeeds, and a failure is shown inline via signInError.
    withContext(Dispatchers.IO) {
        swapStorage(result, localKeyHex)
    }
        .onSuccess {
            // Read back from the repository instead of set to true, so it matches the mode
            // switchTo left.
            remoteMode.value = StorageRepository.isRemoteMode()
            onToast("Signed in to ${(result as StorageSignInResult.Success).option.title}.")
        }
        .onFailure {
            signInError.value = "Switched sign-in but storage failed to open: ${it.message}"
        }
}
