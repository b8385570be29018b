package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.StorageRepository

/**
 * Pull the current emergency config off storage. Falls back to
 * [EmergencyConfig] defaults on read failure so the screen always
 * has something to render.
 */
internal suspend fun loadEmergencyConfig(): EmergencyConfig =
    StorageRepository.getEmergencyConfig().getOrElse { EmergencyConfig() }
