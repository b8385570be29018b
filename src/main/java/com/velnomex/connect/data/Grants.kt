package com.velnomex.connect.data

import uniffi.ohd_storage.AuditEntryDto
import uniffi.ohd_storage.CaseDetailDto
import uniffi.ohd_storage.CaseDto
import uniffi.ohd_storage.CreateGrantInputDto
import uniffi.ohd_storage.GrantDto
import uniffi.ohd_storage.GrantTokenDto
import uniffi.ohd_storage.PendingEventDto

/** A grant as the share lists show it; the event-type and sensitivity rules flattened to lists. */
data class GrantSummary(
    val ulid: String,
    val granteeLabel: String,
    val granteeKind: String,
    val purpose: String?,
    val createdAtMs: Long,
    val expiresAtMs: Long?,
    val revokedAtMs: Long?,
    val defaultAction: String,
    val approvalMode: String,
    val readEventTypes: List<String>,
    val writeEventTypes: List<String>,
    val autoApproveEventTypes: List<String>,
    val deniedSensitivityClasses: List<String>,
    /** Set while the grant is paused. */
    val suspendedAtMs: Long? = null,
)

/** What a new grant allows; see [EmergencyConfig.toGrantInput] and the share sheets. */
data class CreateGrantInput(
    val granteeLabel: String,
    val granteeKind: String,
    val purpose: String?,
    val approvalMode: String,
    val defaultAction: String,
    val expiresAtMs: Long?,
    val readEventTypes: List<String>,
    val writeEventTypes: List<String>,
    val autoApproveEventTypes: List<String>,
    val deniedSensitivityClasses: List<String>,
    val strictForEmergency: Boolean = false,
)

/** A created grant and the bearer token that exercises it. */
data class CreateGrantResult(val grantUlid: String, val token: String)

/** The input that issues [this] grant's scope again, as a new grant. */
fun GrantSummary.toCreateInput() = CreateGrantInput(
    granteeLabel, granteeKind, purpose, approvalMode, defaultAction, expiresAtMs,
    readEventTypes, writeEventTypes, autoApproveEventTypes, deniedSensitivityClasses,
)

/** An event written through a grant that waits for the user's approval. */
data class PendingSummary(val ulid: String, val grantUlid: String, val submittedAtMs: Long, val event: OhdEvent)

/** A care case; [endedAtMs] is null while it is open. */
data class CaseSummary(
    val ulid: String,
    val caseType: String,
    val label: String?,
    val startedAtMs: Long,
    val endedAtMs: Long?,
)

/** The case a case card opens; the same record as [CaseSummary]. */
typealias CaseDetail = CaseSummary

/** Selects audit entries: op kinds to keep (empty for all), and only one grant's when [grantUlid] is set. */
data class AuditFilter(
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val queryKinds: List<String> = emptyList(),
    val limit: Long? = null,
    val grantUlid: String? = null,
)

/** One access to the store; [grantUlid] is set when the actor is a grant. */
data class AuditEntry(val tsMs: Long, val actorType: String, val grantUlid: String?, val opKind: String, val channel: String?)

internal fun GrantDto.toDomain() = GrantSummary(
    ulid, granteeLabel, granteeKind, purpose, createdAtMs, expiresAtMs, revokedAtMs, defaultAction, approvalMode,
    readEventTypes = eventTypeRules.filter { it.canRead }.map { it.eventType },
    writeEventTypes = eventTypeRules.filter { it.canWrite }.map { it.eventType },
    autoApproveEventTypes = autoApproveEventTypes,
    deniedSensitivityClasses = sensitivityRules.filter { it.effect == "deny" }.map { it.sensitivityClass },
    suspendedAtMs = suspendedAtMs,
)

internal fun CreateGrantInput.toDto() = CreateGrantInputDto(
    granteeLabel, granteeKind, purpose, approvalMode, defaultAction, expiresAtMs, readEventTypes, writeEventTypes,
    autoApproveEventTypes, deniedSensitivityClasses, strictForEmergency,
)

internal fun GrantTokenDto.toDomain() = CreateGrantResult(grantUlid, token)

internal fun PendingEventDto.toDomain() = PendingSummary(ulid, grantUlid, submittedAtMs, event.toDomain())

internal fun CaseDto.toDomain() = CaseSummary(ulid, caseType, label, startedAtMs, endedAtMs)

internal fun CaseDetailDto.toDomain(): CaseDetail = case.toDomain()

internal fun AuditEntryDto.toDomain() = AuditEntry(tsMs, actorType, grantUlid, opKind, channel)
