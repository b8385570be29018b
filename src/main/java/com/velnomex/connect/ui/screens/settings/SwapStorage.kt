/*
 * Switches repository storage to the option chosen in the sign-in result.
 */
package com.velnomex.connect.ui.screens.settings

import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.screens._shared.StorageSignInResult

internal suspend fun swapStorage(result: StorageSignInResult, localKeyHex: String): Result<Unit> {
    // Callers must pass a Success; any other subtype throws ClassCastException here.
    val option = (result as StorageSignInResult.Success).option
    return StorageRepository.switchTo(option, localKeyHex)
}
