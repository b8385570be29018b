package com.velnomex.connect.data

import uniffi.ohd_storage.AuditFilterDto
import uniffi.ohd_storage.CaseStateDto
import uniffi.ohd_storage.GrantUpdateDto
import uniffi.ohd_storage.ListGrantsFilterDto
import uniffi.ohd_storage.OhdException
import uniffi.ohd_storage.OhdStorage
import uniffi.ohd_storage.RemoteShareDto
import uniffi.ohd_storage.RetroGrantInputDto
import uniffi.ohd_storage.ShareResponderHandle

/**
 * Local-mode backend: forwards calls to the in-process [OhdStorage]
 * UniFFI handle. Most methods wrap exceptions into [Result.failure].
 */
class LocalStorageBackend(
    private val handle: OhdStorage,
) : StorageBackend {

    private inline fun <T> withStorage(block: (OhdStorage) -> T): Result<T> =
        runCatching { block(handle) }

    // ----- Events ----------------------------------------------------------

    override fun putEvent(input: EventInput): Result<PutEventOutcome> =
        runCatching { handle.putEvent(input.toDto()).toDomain() }

    /**
     * The atomic flag is passed to storage unchanged, and each returned outcome is mapped back to
     * a domain object in the order storage lists them.
     */
    override fun putEvents(
        inputs: List<EventInput>,
        atomic: Boolean,
    ): Result<List<PutEventOutcome>> =
        runCatching { handle.putEvents(inputs.map { it.toDto() }, atomic).map { it.toDomain() } }

    /**
     * Same mapping as putEvents, but storage takes no atomic flag here.
     */
    override fun putEventBatch(inputs: List<EventInput>): Result<List<PutEventOutcome>> =
        runCatching { handle.putEventBatch(inputs.map { it.toDto() }).map { it.toDomain() } }

    override fun queryEvents(filter: EventFilter): Result<List<OhdEvent>> =
        runCatching { handle.queryEvents(filter.toDto()).map { it.toDomain() } }

    // ----- Catalogs --------------------------------------------------------

    override fun listEventTypes(filter: EventFilter): Result<List<EventTypeCount>> =
        runCatching {
            // Each storage row becomes an EventTypeCount built from its type name and count.
            handle.listEventTypes(filter.toDto())
                .map { EventTypeCount(it.eventType, it.count) }
        }

    override fun listChannels(): Result<List<ChannelInfo>> =
        runCatching {
            handle.listChannels().map {
                // Every field is copied one-to-one from the storage channel record.
                ChannelInfo(
                    namespace = it.namespace,
                    name = it.name,
                    valueType = it.valueType,
                    unit = it.unit,
                    sensitivityClass = it.sensitivityClass,
                    isContainer = it.isContainer,
                )
            }
        }

    // ----- Aggregations ----------------------------------------------------

    override fun countSources(filter: EventFilter): Result<Long> =
        runCatching { handle.countSources(filter.toDto()).toLong() }

    /**
     * The storage count is widened to Long so the interface has one count type.
     */
    override fun countEvents(filter: EventFilter): Result<Long> =
        runCatching { handle.countEvents(filter.toDto()).toLong() }

    // ----- Retention -------------------------------------------------------

    override fun softDeleteEventsBefore(cutoffMs: Long): Result<Long> =
        runCatching { handle.softDeleteEventsBefore(cutoffMs).toLong() }

    /**
     * The range bounds and type list go to storage unchanged. The result is the count storage
     * reports, converted to Long.
     */
    override fun hardDeleteEventsInRange(
        fromMs: Long,
        toMs: Long,
        eventTypes: List<String>,
    ): Result<Long> =
        runCatching { handle.hardDeleteEventsInRange(fromMs, toMs, eventTypes).toLong() }

    // ----- UI declarative layer -------------------------------------------

    override fun renderWidgetJson(widgetJson: String, dark: Boolean): Result<String> =
        runCatching { handle.renderWidgetJson(widgetJson, dark) }

    override fun renderHeartRateShowcase(dark: Boolean): Result<String> =
        runCatching { handle.renderHeartRateShowcase(dark) }

    override fun renderChartJson(chartSpecJson: String, dark: Boolean): Result<String> =
        runCatching { handle.renderChartJson(chartSpecJson, dark) }

    // ----- Tool dispatch ---------------------------------------------------

    override fun listToolsJson(): Result<String> = runCatching { handle.listTools() }

    /**
     * Tool name and JSON input are forwarded as-is. The returned string is whatever JSON the tool
     * produces.
     */
    override fun executeToolJson(name: String, inputJson: String): Result<String> =
        runCatching { handle.executeTool(name, inputJson) }

    // ----- Remote shares ---------------------------------------------------

    override fun registerRemoteShare(
        grantUlid: String,
        relayOrigin: String,
        identityKeyHex: String,
        shareLabel: String?,
    ): Result<RemoteShareDto> =
        runCatching {
            handle.registerRemoteShare(grantUlid, relayOrigin, identityKeyHex, shareLabel)
        }

    override fun startShareResponder(
        grantUlid: String,
        share: RemoteShareDto,
        relayTunnelUrl: String,
        identityKeyHex: String,
        allowInsecureDev: Boolean,
    ): Result<ShareResponderHandle> =
        runCatching {
            // Returns the live responder handle from storage, so the caller owns it after this
            // call.
            handle.startShareResponder(
                grantUlid,
                share,
                relayTunnelUrl,
                identityKeyHex,
                allowInsecureDev,
            )
        }

    // ----- Grants ----------------------------------------------------------

    override fun listGrants(includeRevoked: Boolean): Result<List<GrantSummary>> =
        runCatching {
            // The caller chooses whether revoked grants are included, but expired grants are
            // always left out here. There is no kind filter and no limit, so every matching grant
            // is returned.
            val filter = ListGrantsFilterDto(
                includeRevoked = includeRevoked,
                includeExpired = false,
                granteeKind = null,
                limit = null,
            )
            handle.listGrants(filter).map { it.toDomain() }
        }

    override fun createGrant(input: CreateGrantInput): Result<CreateGrantResult> =
        runCatching { handle.createGrant(input.toDto()).toDomain() }

    override fun revokeGrant(grantUlid: String, reason: String?): Result<Long> =
        runCatching {
            // Storage returns nothing useful here. The Long result is the device time just after
            // the call succeeded.
            handle.revokeGrant(grantUlid, reason)
            System.currentTimeMillis()
        }

    override fun updateGrant(
        grantUlid: String,
        label: String?,
        expiresAtMs: Long?,
    ): Result<Unit> =
        runCatching {
            // Both fields are nullable and passed through, so a null label or expiry reaches
            // storage as null.
            val update = GrantUpdateDto(
                granteeLabel = label,
                expiresAtMs = expiresAtMs,
            )
            handle.updateGrant(grantUlid, update)
        }

    override fun setGrantSuspended(grantUlid: String, suspended: Boolean): Result<Unit> =
        runCatching {
            handle.setGrantSuspended(grantUlid, suspended)
        }

    override fun getGrant(grantUlid: String): Result<GrantSummary?> =
        runCatching {
            // Revoked and expired grants are both included, so any stored grant can be found
            // whatever its state.
            val filter = ListGrantsFilterDto(
                includeRevoked = true,
                includeExpired = true,
                granteeKind = null,
                limit = null,
            )
            // Linear scan of the whole grant list. An unknown ulid yields a successful null rather
            // than a failure.
            handle.listGrants(filter).map { it.toDomain() }.firstOrNull { it.ulid == grantUlid }
        }

    override fun listPending(status: String): Result<List<PendingSummary>> =
        runCatching { handle.listPending().map { it.toDomain() } }

    override fun approvePending(pendingUlid: String, alsoTrustType: Boolean): Result<String> =
        runCatching {
            // On success the input ulid is echoed back as the result, since nothing from storage
            // is returned.
            handle.approvePending(pendingUlid, alsoTrustType)
            pendingUlid
        }

    override fun rejectPending(pendingUlid: String, reason: String?): Result<Long> =
        runCatching {
            // As with revokeGrant, the returned Long is the device time taken after storage
            // accepted the rejection.
            handle.rejectPending(pendingUlid, reason)
            System.currentTimeMillis()
        }

    // ----- Cases -----------------------------------------------------------

    override fun listCases(includeClosed: Boolean): Result<List<CaseSummary>> =
        runCatching {
            // With includeClosed true, no state is passed to storage; otherwise only the OPEN
            // state is requested.
            val filter = if (includeClosed) null else CaseStateDto.OPEN
            handle.listCases(filter).map { it.toDomain() }
        }

    override fun getCase(caseUlid: String): Result<CaseDetail> =
        runCatching { handle.getCase(caseUlid).toDomain() }

    override fun forceCloseCase(caseUlid: String, reason: String?): Result<Long> =
        runCatching {
            // Only the case ulid reaches storage. The result is the device time after the close
            // succeeded.
            handle.forceCloseCase(caseUlid)
            System.currentTimeMillis()
        }

    override fun issueRetrospectiveGrant(
        caseUlid: String,
        input: CreateGrantInput,
    ): Result<CreateGrantResult> =
        runCatching {
            // The retrospective request wraps the same grant DTO that createGrant would send, then
            // is tied to the case by its ulid.
            val req = RetroGrantInputDto(grant = input.toDto())
            handle.issueRetrospectiveGrant(caseUlid, req).toDomain()
        }

    // ----- Audit -----------------------------------------------------------

    override fun auditQuery(filter: AuditFilter): Result<List<AuditEntry>> =
        runCatching {
            // The audit DTO takes a single op kind; with several kinds none
            // is sent and the result is filtered here instead.
            val opKind = if (filter.queryKinds.size == 1) filter.queryKinds.first() else null
            // The limit goes to storage, so it counts rows before the op-kind filter below. With
            // several kinds requested, fewer than limit entries may come back. With a grant filter
            // it is applied after that filter, as the grant's entries are few among the store's.
            val dto = AuditFilterDto(
                fromMs = filter.fromMs,
                toMs = filter.toMs,
                actorType = null,
                opKind = opKind,
                channel = null,
                limit = filter.limit.takeIf { filter.grantUlid == null },
            )
            // Example: kinds {A, B}, a grant ulid and limit 10. Storage gets no op kind and no
            // limit. Rows are kept if their kind is A or B and their grant matches, and the first
            // 10 survivors are returned. With a single kind, storage filters by it and the local
            // check repeats it harmlessly. With no kinds, every kind is kept. A null limit takes
            // everything.
            handle.auditQuery(dto)
                .map { it.toDomain() }
                .filter { entry ->
                    // Keep the requested op kinds; with a grant filter, only
                    // that grant's entries.
                    (filter.queryKinds.isEmpty() || entry.opKind in filter.queryKinds) &&
                        (filter.grantUlid == null || entry.grantUlid == filter.grantUlid)
                }
                .take(filter.limit?.toInt() ?: Int.MAX_VALUE)
        }

    // ----- Self-session token ----------------------------------------------

    override fun issueSelfSessionToken(): Result<String> =
        runCatching { handle.issueSelfSessionToken() }

    override fun exportAll(): Result<ByteArray> =
        runCatching { handle.exportAll() }

    // ----- Attachments -----------------------------------------------------

    override fun attachBlob(
        eventUlid: String,
        filename: String?,
        mime: String?,
        bytes: ByteArray,
    ): Result<StorageBackend.AttachOutcome> =
        runCatching {
            // Storage reports the blob's ulid, hex SHA-256, size and filename. Size is widened to
            // Long for the domain outcome.
            val info = handle.attachBlob(eventUlid, filename, mime, bytes)
            StorageBackend.AttachOutcome(
                ulid = info.ulid,
                sha256 = info.sha256Hex,
                byteSize = info.byteSize.toLong(),
                filename = info.filename,
            )
        }

    /**
     * The explicit type argument is needed because the block only throws, so this always returns a
     * failure carrying UnsupportedOperationException.
     */
    override fun generateDoctorPdf(): Result<ByteArray> =
        // Not supported by the local backend; the PDF is rendered client-side.
        runCatching<ByteArray> {
            throw UnsupportedOperationException("Doctor PDF: rendered client-side; see ExportScreen")
        }

    // ----- Emergency config -----------------------------------------------

    override fun getEmergencyConfig(): EmergencyConfigSnapshot? =
        runCatching { handle.getEmergencyConfig() }.getOrNull()
            ?.let { EmergencyConfigSnapshot(it) }

    /**
     * Unlike the other writes, this is not wrapped in Result, so an OhdException from storage goes
     * straight to the caller. The annotation declares it for Java callers.
     */
    @Throws(OhdException::class)
    override fun setEmergencyConfig(cfg: EmergencyConfig) {
        handle.setEmergencyConfig(cfg.toDto())
    }

    // ----- Storage identity ------------------------------------------------

    override fun userUlidOrNull(): String? = handle.userUlid()
    /**
     * These getters call storage directly, so any exception they raise propagates instead of
     * becoming null.
     */
    override fun formatVersionOrNull(): String? = handle.formatVersion()
    override fun protocolVersionOrNull(): String? = handle.protocolVersion()
}
