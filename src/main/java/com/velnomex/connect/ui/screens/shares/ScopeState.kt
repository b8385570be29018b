package com.velnomex.connect.ui.screens.shares

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velnomex.connect.data.CreateGrantInput

/**
 * Per-type scope + meta state for a share grant.
 *
 * Holds the read types, `allowWrite`, a per-class allowlist for sensitive
 * events, and an auto-allow flag.
 *
 * `expiryMs` is computed at submit time from [expiryDays]; no absolute
 * timestamp is stored.
 */
class ScopeState(
    readTypes: Set<String>,
    allowWrite: Boolean,
    allowedSensitive: Set<String>,
    autoAllow: Boolean,
    expiryDays: Int?,
) {
    /** Set of `event_type` strings that are *included* in the grant. */
    var readTypes: Set<String> by mutableStateOf(readTypes)

    /** Whether this grant may write events when active. */
    var allowWrite: Boolean by mutableStateOf(allowWrite)

    /**
     * Set of sensitivity class strings that the grantee is allowed to see.
     * Inverse of the denied sensitivity classes sent in the grant.
     */
    var allowedSensitive: Set<String> by mutableStateOf(allowedSensitive)

    /** `true` → emit `auto_for_event_types` instead of `always`. */
    var autoAllow: Boolean by mutableStateOf(autoAllow)

    /** Expiry in days from now; null = no expiry. */
    var expiryDays: Int? by mutableStateOf(expiryDays)

    /** Toggle a single [type]. */
    fun toggle(type: String) {
        // The set is replaced rather than mutated, so the Compose state records the change.
        readTypes = if (type in readTypes) readTypes - type else readTypes + type
    }

    /**
     * Build a [CreateGrantInput] from this state.
     *
     * @param label     Grantee label.
     * @param kind      Grantee kind.
     * @param purpose   Purpose of the grant, if any.
     * @param nowMs     Current epoch-ms.
     */
    fun toGrantInput(
        label: String,
        kind: String,
        purpose: String?,
        nowMs: Long,
    ): CreateGrantInput {
        val types = readTypes.toList()
        // Every sensitive class not in the allowlist is denied. With classes a, b and c, and only
        // a allowed, b and c are sent. An empty allowlist denies all of them.
        val deniedClasses = SENSITIVE_CLASSES
            .map { it.first }
            .filter { it !in allowedSensitive }
        // Auto-approve covers the same types as read access, and is empty when autoAllow is off.
        val approvalMode = if (autoAllow) "auto_for_event_types" else "always"
        // The Long factors keep the product from overflowing Int. For example, 7 days = 7 ×
        // 86,400,000 = 604,800,000 ms past nowMs.
        val expiryMs = expiryDays?.let { nowMs + it * 24L * 60L * 60L * 1000L }

        return CreateGrantInput(
            granteeLabel = label,
            granteeKind = kind,
            purpose = purpose,
            approvalMode = approvalMode,
            defaultAction = "allow",
            expiresAtMs = expiryMs,
            readEventTypes = types,
            // write semantics: when allowWrite is on, allow writing the same types.
            // Can be empty list (no writes) when allowWrite is off.
            writeEventTypes = if (allowWrite) types else emptyList(),
            autoApproveEventTypes = if (autoAllow) types else emptyList(),
            deniedSensitivityClasses = deniedClasses,
        )
    }
}
