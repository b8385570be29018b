package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.syncEmergencyGrant

/**
 * UI-side helper for persisting an [EmergencyConfig] edit and syncing its
 * grant.
 *
 * Persists via [com.velnomex.connect.data.StorageRepository.setEmergencyConfig]
 * and then calls [syncEmergencyGrant] with the new config.
 */
suspend fun updateEmergencyConfigSync(next: EmergencyConfig, ctx: Context) {
    // Saved first, so if this throws, the grant sync below never runs and never sees an unsaved
    // config.
    StorageRepository.setEmergencyConfig(next)
    // Push the updated config to the emergency grant.
    syncEmergencyGrant(ctx, next)
}
