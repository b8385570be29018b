package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.velnomex.connect.data.AuditEntry
import com.velnomex.connect.data.AuditFilter
import com.velnomex.connect.data.ShareRow
import com.velnomex.connect.data.StorageRepository

/**
 * Load [shareId] (or the synthetic Emergency row) from StorageRepository.
 *
 * For a real grant: [StorageRepository.getGrant] then [StorageRepository.auditQuery]
 * filtered to `grant_ulid=shareId`, limit 50. For the Emergency synthetic row:
 * read the live [com.velnomex.connect.data.EmergencyConfig] via
 * [StorageRepository.getEmergencyConfig] and leave audit untouched.
 */
internal fun loadShareDetail(
    isEmergency: Boolean,
    shareId: String,
    shareState: MutableState<ShareRow?>,
    emergencyGrantUlidState: MutableState<String?>,
    errorState: MutableState<String?>,
    auditState: MutableState<List<AuditEntry>>,
) {
    if (isEmergency) {
        // If the stored config can't be read, the row is built from a default EmergencyConfig
        // instead of setting an error.
        val cfg = StorageRepository.getEmergencyConfig().getOrElse {
            com.velnomex.connect.data.EmergencyConfig()
        }
        shareState.value = ShareRow.emergency(cfg)
        // Look up the active `emergency_authority` grant ULID (null if none).
        emergencyGrantUlidState.value = StorageRepository.listGrants(includeRevoked = false).getOrNull()
            ?.firstOrNull { it.granteeKind == "emergency_authority" && it.revokedAtMs == null }
            ?.ulid
        // The emergency row has no grant to fetch, so the audit query is skipped and auditState
        // keeps its previous value.
        return
    }

    StorageRepository.getGrant(shareId)
        .onSuccess { g ->
            if (g == null) {
                errorState.value = "Share not found."
            } else {
                shareState.value = ShareRow.fromGrant(g)
                // Clears any earlier error so a successful reload hides it.
                errorState.value = null
            }
        }
        .onFailure { e -> errorState.value = "Couldn't load share: ${e.message}" }

    // Runs even when the grant was missing or failed to load; an audit failure leaves auditState
    // unchanged.
    StorageRepository.auditQuery(
        AuditFilter(
            grantUlid = shareId,
            queryKinds = emptyList(),
            limit = 50,
        ),
    ).onSuccess { rows ->
        auditState.value = rows
    }
}
