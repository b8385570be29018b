package com.velnomex.connect.ui.screens.settings

import com.velnomex.connect.data.StorageRepository

/**
 * Returns the user ULID, or null if reading the identity fails.
 */
internal suspend fun loadUserUlid(): String? =
    runCatching { StorageRepository.identity().userUlid }.getOrNull()
