package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.StorageRepository

/** Load the persisted emergency-beacon config, falling back to the defaults on failure. */
internal suspend fun loadEmergencyConfig(): EmergencyConfig =
    StorageRepository.getEmergencyConfig().getOrElse { EmergencyConfig() }
