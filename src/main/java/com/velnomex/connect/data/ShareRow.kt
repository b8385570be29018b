package com.velnomex.connect.data

/**
 * One row of the Shares list: a grant, or the emergency profile under the fixed id `emergency`.
 * [active] is false for a paused or revoked grant, and for the emergency profile while the
 * feature is off.
 */
data class ShareRow(
    val id: String,
    val label: String,
    val kind: ShareKind,
    val createdAtMs: Long,
    val active: Boolean,
    /** The grant behind the row; null for the emergency profile. */
    val grant: GrantSummary?,
) {
    companion object {
        fun emergency(cfg: EmergencyConfig) =
            ShareRow("emergency", "Emergency profile", ShareKind.Emergency, 0L, cfg.featureEnabled, null)

        fun fromGrant(g: GrantSummary) =
            ShareRow(g.ulid, g.granteeLabel, ShareKind.classify(g), g.createdAtMs, g.revokedAtMs == null && g.suspendedAtMs == null, g)
    }
}
