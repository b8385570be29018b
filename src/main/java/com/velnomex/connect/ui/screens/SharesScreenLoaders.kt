package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EmergencyConfig
import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.ShareRow
import com.velnomex.connect.data.StorageRepository

/**
 * Suspend loaders for the Shares screen.
 *
 *   - [loadEventTypes] resolves the list of `event_type` strings from the
 *     store; used to populate the create-share sheet's catalogue.
 *   - [loadShares] materialises the on-record [ShareRow] list (synthesised
 *     emergency profile + grant rows), mutating Compose state in place.
 */

internal suspend fun loadEventTypes(): List<String> =
    StorageRepository.listEventTypes(EventFilter())
        .getOrNull()?.map { it.eventType } ?: emptyList()

/**
 * On failure the previous share list is kept and only the error message changes.
 */
internal suspend fun loadShares(
    shares: androidx.compose.runtime.MutableState<List<ShareRow>>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // A failed config read falls back to a default EmergencyConfig, so the emergency row is always
    // listed first.
    val emergencyCfg = StorageRepository.getEmergencyConfig().getOrNull() ?: EmergencyConfig()
    StorageRepository.listGrants(includeRevoked = true)
        .onSuccess { list ->
            // The emergency row is synthesised from the config, so emergency-authority grants are skipped here.
            shares.value = listOf(ShareRow.emergency(emergencyCfg)) +
                list
                    .filter { it.granteeKind != "emergency_authority" }
                    .map { ShareRow.fromGrant(it) }
                    .sortedByDescending { it.createdAtMs }
            // Clears any error left from an earlier failed load.
            error.value = null
        }
        .onFailure { error.value = "Couldn't load shares: ${it.message}" }
}
