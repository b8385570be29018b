package com.velnomex.connect.data

import android.content.Context

/**
 * The self-emergency grant lifecycle — turns the Emergency settings config into a
 * scoped storage grant (`grantee.kind = "emergency_authority"`).
 */

/** Build the read-event-type allowlist from the channel toggles. */
private fun eventTypes(channels: EmergencyConfig.ChannelToggles): List<String> =
    buildList {
        // For example, with only glucose and allergies on, the list is ["measurement.glucose",
        // "profile.allergy"]. With all toggles off, it is empty.
        if (channels.glucose) add("measurement.glucose")
        if (channels.heartRate) add("measurement.heart_rate")
        if (channels.bloodPressure) add("measurement.blood_pressure")
        if (channels.spo2) add("measurement.spo2")
        if (channels.temperature) add("measurement.temperature")
        if (channels.allergies) add("profile.allergy")
        if (channels.medications) add("medication.regimen_started")
        if (channels.bloodType) add("profile.blood_type")
        if (channels.advanceDirectives) add("profile.advance_directive")
        if (channels.diagnoses) add("profile.condition")
    }

/** Classes are DENIED when their toggle is OFF. */
private fun deniedClasses(sensitivity: EmergencyConfig.SensitivityToggles): List<String> =
    buildList {
        // A toggle that is ON makes the class readable. With all four on, nothing is denied.
        if (!sensitivity.mentalHealth) add("mental_health")
        if (!sensitivity.substanceUse) add("substance_use")
        if (!sensitivity.sexualHealth) add("sexual_health")
        if (!sensitivity.reproductive) add("reproductive")
    }

/**
 * The emergency-grant binding for the break-glass relay, resolved from the first
 * live `emergency_authority` grant. Returns null when there is none.
 */
fun emergencyRelayBinding(ctx: Context): ShareResponders.Binding? {
    // A failed listing is treated as no grants, which gives null.
    val grants = StorageRepository.listGrants(false).getOrNull().orEmpty()
    val ulid =
        grants.firstOrNull { it.granteeKind == "emergency_authority" && it.revokedAtMs == null }
            ?.ulid ?: return null
    // If several grants are live, the first one in list order is used.
    return ShareResponders.binding(ctx, ulid)
}

/** Derive the self-emergency grant input from a config (`CreateGrantInput` DTO). */
fun EmergencyConfig.toGrantInput(): CreateGrantInput {
    val reads = eventTypes(channels)
    val logOn = logAccess != EmergencyConfig.LogAccessMode.OFF
    // Access logging on ⇒ always allow; off ⇒ honour the timeout action.
    val defaultAction =
        when {
            logOn -> "allow"
            defaultOnTimeout == EmergencyConfig.DefaultAction.ALLOW -> "allow"
            else -> "deny"
        }
    // The auto-approve list is always the read list, and no write types are granted.
    return CreateGrantInput(
        granteeLabel = "Emergency responders",
        granteeKind = "emergency_authority",
        purpose = "Break-glass emergency access",
        approvalMode = "auto_for_event_types",
        defaultAction = defaultAction,
        expiresAtMs = null,
        readEventTypes = reads,
        writeEventTypes = emptyList(),
        autoApproveEventTypes = reads,
        deniedSensitivityClasses = deniedClasses(sensitivity),
        strictForEmergency = true,
    )
}

/**
 * Reconcile `grantee.kind = "emergency_authority"` self-grants with the current
 * config. Creates (or re-scopes) the grant and saves its token in the grant token
 * store, or revokes any existing emergency grants when the feature is toggled off.
 */
suspend fun syncEmergencyGrant(ctx: Context, cfg: EmergencyConfig) {
    val all = StorageRepository.listGrants(true).getOrNull().orEmpty()
    // A null revokedAtMs marks a grant as live.
    val existing = all.filter { it.granteeKind == "emergency_authority" && it.revokedAtMs == null }
    if (!cfg.featureEnabled) {
        existing.forEach { StorageRepository.revokeGrant(it.ulid, "emergency disabled") }
        return
    }
    // Re-scope when no live grant's allowlists match the config. Compared as
    // SETS so ordering differences alone don't revoke and recreate the grant.
    val input = cfg.toGrantInput()
    // Only reads, denied classes and the default action are compared. The other fields are
    // constant in toGrantInput().
    val current =
        existing.any { g ->
            g.readEventTypes.toSet() == input.readEventTypes.toSet() &&
                g.deniedSensitivityClasses.toSet() == input.deniedSensitivityClasses.toSet() &&
                g.defaultAction == input.defaultAction
        }
    if (current) return
    // Every live emergency grant is revoked before the new one is created. If createGrant fails,
    // none remains until the next sync.
    existing.forEach { StorageRepository.revokeGrant(it.ulid, "emergency re-scoped") }
    // The token is saved only when creation succeeds.
    StorageRepository.createGrant(input).onSuccess { created ->
        GrantTokenStore.save(ctx, created.grantUlid, created.token)
    }
}
