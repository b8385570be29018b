/*
 * Signs out to local storage, returning the repository's Result unchanged.
 */
package com.velnomex.connect.ui.screens.settings

import com.velnomex.connect.data.StorageRepository

internal suspend fun signOutResult(localKeyHex: String): Result<Unit> =
    StorageRepository.signOutToLocal(localKeyHex)
