package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.StorageRepository

/** Persist the emergency-beacon config. */
internal suspend fun saveEmergencyConfig(next: EmergencyConfig) {
    // Any result from the store is ignored here. Only a thrown exception reaches the caller.
    StorageRepository.setEmergencyConfig(next)
}
