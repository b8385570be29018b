/*
 * Signs the user out of remote storage on the IO dispatcher, then updates the screen's Compose
 * state once the call returns. The in-flight flag is cleared whatever the outcome. Success resets
 * every sign-in field to on-device storage and notifies the caller, while failure only sets the
 * error message.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.velnomex.connect.ui.screens._shared.StorageOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sign out of the signed-in remote-storage account and reset the picker
 * back to on-device storage. The sign-out itself runs off the main thread.
 */
suspend fun signOutAndReset(
    localKeyHex: String,
    signOutInFlight: MutableState<Boolean>,
    onSelect: (StorageOption) -> Unit,
    onToast: (String) -> Unit,
    remoteMode: MutableState<Boolean>,
    signedInOption: MutableState<StorageOption?>,
    signedInIdentity: MutableState<String?>,
    localSelected: MutableState<StorageOption>,
    signInError: MutableState<String?>,
) {
    val res = withContext(Dispatchers.IO) {
        com.velnomex.connect.data.StorageRepository.signOutToLocal(localKeyHex)
    }
    // Cleared before the result is inspected, so the in-flight flag drops on both success and
    // failure.
    signOutInFlight.value = false
    res.onSuccess {
        remoteMode.value = false
        signedInOption.value = null
        signedInIdentity.value = null
        localSelected.value = StorageOption.OnDevice
        onSelect(StorageOption.OnDevice)
        onToast("Signed out — your data is now on this device.")
    }.onFailure { e ->
        signInError.value = "Sign-out failed: ${e.message}"
    }
}
