package com.velnomex.connect.data

import uniffi.ohd_storage.RemoteShareDto
import uniffi.ohd_storage.ShareResponderHandle

/**
 * The storage behind [StorageRepository]: [LocalStorageBackend] over the on-device file or
 * [RemoteStorageBackend] over a storage server. Calls block; failures come back as
 * [Result.failure] except where noted.
 */
interface StorageBackend {
    /** A blob attached to an event. */
    data class AttachOutcome(val ulid: String, val sha256: String, val byteSize: Long, val filename: String?)

    fun putEvent(input: EventInput): Result<PutEventOutcome>
    fun putEvents(inputs: List<EventInput>, atomic: Boolean): Result<List<PutEventOutcome>>
    /** Writes [inputs] all-or-nothing. */
    fun putEventBatch(inputs: List<EventInput>): Result<List<PutEventOutcome>>
    fun queryEvents(filter: EventFilter): Result<List<OhdEvent>>
    fun listEventTypes(filter: EventFilter): Result<List<EventTypeCount>>
    fun listChannels(): Result<List<ChannelInfo>>
    /** Number of distinct sources among the events [filter] selects. */
    fun countSources(filter: EventFilter): Result<Long>
    fun countEvents(filter: EventFilter): Result<Long>
    fun softDeleteEventsBefore(cutoffMs: Long): Result<Long>
    fun hardDeleteEventsInRange(fromMs: Long, toMs: Long, eventTypes: List<String>): Result<Long>
    /** Renders a widget spec; the result is SVG. */
    fun renderWidgetJson(widgetJson: String, dark: Boolean): Result<String>
    fun renderHeartRateShowcase(dark: Boolean): Result<String>
    fun renderChartJson(chartSpecJson: String, dark: Boolean): Result<String>
    fun listToolsJson(): Result<String>
    fun executeToolJson(name: String, inputJson: String): Result<String>
    fun registerRemoteShare(grantUlid: String, relayOrigin: String, identityKeyHex: String, shareLabel: String?): Result<RemoteShareDto>
    fun startShareResponder(
        grantUlid: String,
        share: RemoteShareDto,
        relayTunnelUrl: String,
        identityKeyHex: String,
        allowInsecureDev: Boolean,
    ): Result<ShareResponderHandle>
    fun listGrants(includeRevoked: Boolean): Result<List<GrantSummary>>
    fun createGrant(input: CreateGrantInput): Result<CreateGrantResult>
    /** Returns when the grant was revoked. */
    fun revokeGrant(grantUlid: String, reason: String?): Result<Long>
    fun updateGrant(grantUlid: String, label: String?, expiresAtMs: Long?): Result<Unit>
    fun setGrantSuspended(grantUlid: String, suspended: Boolean): Result<Unit>
    fun getGrant(grantUlid: String): Result<GrantSummary?>
    fun listPending(status: String): Result<List<PendingSummary>>
    /** Returns the approved pending write's ulid. */
    fun approvePending(pendingUlid: String, alsoTrustType: Boolean): Result<String>
    fun rejectPending(pendingUlid: String, reason: String?): Result<Long>
    fun listCases(includeClosed: Boolean): Result<List<CaseSummary>>
    fun getCase(caseUlid: String): Result<CaseDetail>
    fun forceCloseCase(caseUlid: String, reason: String?): Result<Long>
    fun issueRetrospectiveGrant(caseUlid: String, input: CreateGrantInput): Result<CreateGrantResult>
    fun auditQuery(filter: AuditFilter): Result<List<AuditEntry>>
    fun issueSelfSessionToken(): Result<String>
    /** The whole store as one file's bytes. */
    fun exportAll(): Result<ByteArray>
    fun attachBlob(eventUlid: String, filename: String?, mime: String?, bytes: ByteArray): Result<AttachOutcome>
    fun generateDoctorPdf(): Result<ByteArray>
    /** The storage's emergency record; null when it has none or cannot be read. */
    fun getEmergencyConfig(): EmergencyConfigSnapshot?
    /** Throws on failure. */
    fun setEmergencyConfig(cfg: EmergencyConfig)
    fun userUlidOrNull(): String?
    fun formatVersionOrNull(): String?
    fun protocolVersionOrNull(): String?
}
