package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.StorageRepository

/**
 * Load the live [EmergencyConfig] from storage.
 *
 * Returns the default config when [StorageRepository.getEmergencyConfig] fails.
 * On success, yields what's persisted at the moment of the call.
 */
internal fun loadEmergencyConfig(): EmergencyConfig =
    StorageRepository.getEmergencyConfig().getOrElse { EmergencyConfig() }
