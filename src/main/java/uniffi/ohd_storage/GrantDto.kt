package uniffi.ohd_storage

/**
 * The timestamps are Long epoch-style milliseconds. purpose, expiresAtMs, revokedAtMs and
 * suspendedAtMs may be null. Because this is a data class, equality and hashCode compare every
 * field, including the four rule lists, element by element.
 */
data class GrantDto (
    var `ulid`: kotlin.String
    , 
    /** Display label for the grantee. */
    var `granteeLabel`: kotlin.String
    , 
    /** Kind of grantee this grant belongs to. */
    var `granteeKind`: kotlin.String
    , 
    var `purpose`: kotlin.String?
    , 
    var `createdAtMs`: kotlin.Long
    , 
    var `expiresAtMs`: kotlin.Long?
    , 
    var `revokedAtMs`: kotlin.Long?
    , 
    /** Set while the grant is paused; null for an active grant. */
    var `suspendedAtMs`: kotlin.Long?
    , 
    /** Default action for events not matched by any rule. */
    var `defaultAction`: kotlin.String
    , 
    var `approvalMode`: kotlin.String
    , 
    /** When true, this grant authorises aggregate-only reads. */
    var `aggregationOnly`: kotlin.Boolean
    , 
    /** When true, the `notes` field of returned events is redacted. */
    var `stripNotes`: kotlin.Boolean
    , 
    /** When true, access through this grant is flagged for user notification. */
    var `notifyOnAccess`: kotlin.Boolean
    , 
    /**
     * Per-event-type rules. Empty list means no event-type-specific rules.
     */
    var `eventTypeRules`: List<GrantEventTypeRuleDto>
    , 
    /**
     * Per-channel rules, keyed on event type and channel path. Empty list =
     * no channel-specific rules.
     */
    var `channelRules`: List<GrantChannelRuleDto>
    , 
    /** Sensitivity class rules. */
    var `sensitivityRules`: List<GrantSensitivityRuleDto>
    , 
    /**
     * Event types whose pending events may be promoted without human
     * approval. Empty = nothing auto-promotes.
     */
    var `autoApproveEventTypes`: List<kotlin.String>
) {
    /**
     * The empty companion lets callers attach extension functions to GrantDto.
     */
    companion object
}
