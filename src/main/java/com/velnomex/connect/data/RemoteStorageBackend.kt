package com.velnomex.connect.data

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import uniffi.ohd_storage.AuditFilterDto
import uniffi.ohd_storage.CaseStateDto
import uniffi.ohd_storage.ListGrantsFilterDto
import uniffi.ohd_storage.RemoteOhdStorage
import uniffi.ohd_storage.RemoteShareDto
import uniffi.ohd_storage.ShareResponderHandle

/**
 * Remote-mode backend: forwards calls to a [RemoteOhdStorage] connected to a storage server.
 * What the server's API does not offer fails with [UnsupportedOperationException]; a call the
 * server refuses for its session token (HTTP 401) fails with [RemoteAuthException].
 */
class RemoteStorageBackend(
    @Suppress("UNUSED_PARAMETER") ctx: Context,
    private val remote: RemoteOhdStorage,
) : StorageBackend {

    private inline fun <T> call(block: (RemoteOhdStorage) -> T): Result<T> =
        runCatching { block(remote) }.recoverCatching { e ->
            throw if (e.message?.contains("401") == true) RemoteAuthException(e.message.orEmpty(), e) else e
        }

    private fun <T> unsupported(what: String): Result<T> =
        Result.failure(UnsupportedOperationException("$what is not available on remote storage"))

    /** Deletes the events in a time range (open ends when null) of [eventTypes] (all when empty). */
    fun deleteRemoteEvents(fromMs: Long?, toMs: Long?, eventTypes: List<String>): Result<Long> =
        call { it.deleteEvents(fromMs, toMs, eventTypes).toLong() }

    override fun putEvent(input: EventInput) = call { it.putEvent(input.toDto()).toDomain() }
    override fun putEvents(inputs: List<EventInput>, atomic: Boolean) =
        call { r -> r.putEvents(inputs.map { it.toDto() }, atomic).map { it.toDomain() } }
    override fun putEventBatch(inputs: List<EventInput>) = putEvents(inputs, atomic = true)
    override fun queryEvents(filter: EventFilter) = call { r -> r.queryEvents(filter.toDto()).map { it.toDomain() } }
    override fun listEventTypes(filter: EventFilter) =
        call { r -> r.listEventTypes(filter.toDto()).map { EventTypeCount(it.eventType, it.count) } }
    override fun listChannels() = unsupported<List<ChannelInfo>>("The channel catalogue")
    override fun countSources(filter: EventFilter) = call { it.countSources(filter.toDto()).toLong() }
    override fun countEvents(filter: EventFilter) = call { it.countEvents(filter.toDto()).toLong() }
    override fun softDeleteEventsBefore(cutoffMs: Long) = unsupported<Long>("Soft delete")
    override fun hardDeleteEventsInRange(fromMs: Long, toMs: Long, eventTypes: List<String>) =
        deleteRemoteEvents(fromMs, toMs, eventTypes)
    override fun renderWidgetJson(widgetJson: String, dark: Boolean) = unsupported<String>("Widget rendering")
    override fun renderHeartRateShowcase(dark: Boolean) = unsupported<String>("Widget rendering")
    override fun renderChartJson(chartSpecJson: String, dark: Boolean) = unsupported<String>("Chart rendering")
    override fun listToolsJson() = call { it.listTools() }
    override fun executeToolJson(name: String, inputJson: String) = call { it.executeTool(name, inputJson) }
    override fun registerRemoteShare(grantUlid: String, relayOrigin: String, identityKeyHex: String, shareLabel: String?) =
        unsupported<RemoteShareDto>("Relay sharing")
    override fun startShareResponder(
        grantUlid: String,
        share: RemoteShareDto,
        relayTunnelUrl: String,
        identityKeyHex: String,
        allowInsecureDev: Boolean,
    ) = unsupported<ShareResponderHandle>("Relay sharing")

    private fun grants(includeRevoked: Boolean, includeExpired: Boolean) =
        call { r -> r.listGrants(ListGrantsFilterDto(includeRevoked, includeExpired, null, null)).map { it.toDomain() } }

    override fun listGrants(includeRevoked: Boolean) = grants(includeRevoked, includeExpired = false)
    override fun createGrant(input: CreateGrantInput) = call { it.createGrant(input.toDto()).toDomain() }
    override fun revokeGrant(grantUlid: String, reason: String?) = unsupported<Long>("Revoking a grant")
    override fun updateGrant(grantUlid: String, label: String?, expiresAtMs: Long?) = unsupported<Unit>("Editing a grant")
    override fun setGrantSuspended(grantUlid: String, suspended: Boolean) = unsupported<Unit>("Suspending a grant")
    override fun getGrant(grantUlid: String) = grants(includeRevoked = true, includeExpired = true).map { l -> l.firstOrNull { it.ulid == grantUlid } }
    override fun listPending(status: String) = call { r -> r.listPending().map { it.toDomain() } }
    override fun approvePending(pendingUlid: String, alsoTrustType: Boolean) = unsupported<String>("Approving a pending write")
    override fun rejectPending(pendingUlid: String, reason: String?) = unsupported<Long>("Rejecting a pending write")
    override fun listCases(includeClosed: Boolean) =
        call { r -> r.listCases(if (includeClosed) null else CaseStateDto.OPEN).map { it.toDomain() } }
    override fun getCase(caseUlid: String) = call<CaseDetail> { it.getCase(caseUlid).toDomain() }
    override fun forceCloseCase(caseUlid: String, reason: String?) = unsupported<Long>("Closing a case")
    override fun issueRetrospectiveGrant(caseUlid: String, input: CreateGrantInput) =
        unsupported<CreateGrantResult>("A retrospective grant")

    /** Same filtering as the local backend: one op kind goes to the server, several are kept here. */
    override fun auditQuery(filter: AuditFilter) = call { r ->
        val kind = filter.queryKinds.singleOrNull()
        r.auditQuery(AuditFilterDto(filter.fromMs, filter.toMs, null, kind, null, filter.limit))
            .map { it.toDomain() }
            .filter { (filter.queryKinds.isEmpty() || it.opKind in filter.queryKinds) && (filter.grantUlid == null || it.grantUlid == filter.grantUlid) }
    }

    override fun issueSelfSessionToken() = unsupported<String>("Issuing a session token")
    override fun exportAll() = unsupported<ByteArray>("Exporting the store file")

    /** Through the `attach_blob` tool, which takes the bytes as base64. */
    override fun attachBlob(eventUlid: String, filename: String?, mime: String?, bytes: ByteArray) = call { r ->
        val input = JSONObject().put("attach_to_ulid", eventUlid).put("filename", filename).put("mime_type", mime)
            .put("data_b64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        val o = JSONObject(r.executeTool("attach_blob", input.toString()))
        o.optString("error").takeIf { it.isNotEmpty() }?.let { throw IllegalStateException(it) }
        StorageBackend.AttachOutcome(o.getString("ulid"), o.getString("sha256"), o.getLong("byte_size"), o.optString("filename").ifEmpty { null })
    }

    override fun generateDoctorPdf() = unsupported<ByteArray>("The doctor PDF")
    override fun getEmergencyConfig(): EmergencyConfigSnapshot? = null
    override fun setEmergencyConfig(cfg: EmergencyConfig) {
        throw UnsupportedOperationException("The emergency config is not kept on remote storage")
    }
    override fun userUlidOrNull(): String? = call { it.whoami().userUlid }.getOrNull()
    override fun formatVersionOrNull(): String? = null
    override fun protocolVersionOrNull(): String? = call { it.protocolVersion() }.getOrNull()
}
