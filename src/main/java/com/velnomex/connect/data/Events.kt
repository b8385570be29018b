package com.velnomex.connect.data

import uniffi.ohd_storage.ChannelValueDto
import uniffi.ohd_storage.EventDto
import uniffi.ohd_storage.EventFilterDto
import uniffi.ohd_storage.EventInputDto
import uniffi.ohd_storage.PutEventOutcomeDto

/** A typed channel value. */
sealed interface OhdScalar {
    data class Real(val v: Double) : OhdScalar
    data class Int(val v: Long) : OhdScalar
    data class Bool(val v: Boolean) : OhdScalar
    data class Text(val v: String) : OhdScalar
    data class EnumOrdinal(val ordinal: kotlin.Int) : OhdScalar
}

/** One channel of an event: its [path] within the event and its value. */
data class EventChannelInput(val path: String, val scalar: OhdScalar)

/**
 * An event to write. The first thirteen parameters follow the storage's event input record; a
 * container event ([isContainer]) carries its descriptor in [payloadJson] and no channels.
 * [inputUnit] is the unit the value was entered in. [isContainer] is not sent: storage tells a
 * container by its payload.
 */
data class EventInput(
    val timestampMs: Long,
    val durationMs: Long? = null,
    val tzOffsetMinutes: Int? = null,
    val tzName: String? = null,
    val eventType: String,
    val channels: List<EventChannelInput>,
    val deviceId: String? = null,
    val appName: String? = null,
    val appVersion: String? = null,
    val source: String? = null,
    val sourceId: String? = null,
    val notes: String? = null,
    val topLevel: Boolean = true,
    val payloadJson: String? = null,
    val correlationId: String? = null,
    val inputUnit: String? = null,
    val isContainer: Boolean = false,
)

/** A stored event. */
data class OhdEvent(
    val ulid: String,
    val timestampMs: Long,
    val durationMs: Long?,
    val eventType: String,
    val channels: List<EventChannelInput>,
    val notes: String?,
    val source: String?,
    val topLevel: Boolean,
    val payloadJson: String?,
    val correlationId: String?,
)

/** Which events a query returns: every one, or only those not nested under a container. */
enum class EventVisibility { All, TopLevelOnly }

/** Event query; the defaults select the live top-level events of any type, newest first. */
data class EventFilter(
    val fromMs: Long? = null,
    val toMs: Long? = null,
    val eventTypesIn: List<String> = emptyList(),
    val limit: Long? = null,
    val includeSuperseded: Boolean = false,
    val visibility: EventVisibility = EventVisibility.TopLevelOnly,
)

/** An event type present in storage and how many events it has. */
data class EventTypeCount(val eventType: String, val count: Long)

/** What became of one event written: committed, held for the user's approval, or refused. */
sealed interface PutEventOutcome {
    data class Committed(val ulid: String, val committedAtMs: Long) : PutEventOutcome
    data class Pending(val ulid: String) : PutEventOutcome
    data class Error(val code: String, val message: String) : PutEventOutcome
}

internal fun EventChannelInput.toDto(): ChannelValueDto = when (val s = scalar) {
    is OhdScalar.Real -> ChannelValueDto(path, s.v, null, null, null, null)
    is OhdScalar.Int -> ChannelValueDto(path, null, s.v, null, null, null)
    is OhdScalar.Bool -> ChannelValueDto(path, null, null, s.v, null, null)
    is OhdScalar.Text -> ChannelValueDto(path, null, null, null, s.v, null)
    is OhdScalar.EnumOrdinal -> ChannelValueDto(path, null, null, null, null, s.ordinal)
}

internal fun ChannelValueDto.toDomain() = EventChannelInput(
    path,
    realValue?.let { OhdScalar.Real(it) } ?: intValue?.let { OhdScalar.Int(it) } ?: boolValue?.let { OhdScalar.Bool(it) }
        ?: enumOrdinal?.let { OhdScalar.EnumOrdinal(it) } ?: OhdScalar.Text(textValue.orEmpty()),
)

internal fun EventInput.toDto() = EventInputDto(
    timestampMs, durationMs, tzOffsetMinutes, tzName, eventType, channels.map { it.toDto() }, deviceId, appName,
    appVersion, source, sourceId, notes, topLevel, payloadJson, correlationId, inputUnit,
)

internal fun EventDto.toDomain() = OhdEvent(
    ulid, timestampMs, durationMs, eventType, channels.map { it.toDomain() }, notes, source, topLevel, payloadJson, correlationId,
)

internal fun EventFilter.toDto() =
    EventFilterDto(fromMs, toMs, eventTypesIn, visibility == EventVisibility.TopLevelOnly, includeSuperseded, limit)

internal fun PutEventOutcomeDto.toDomain(): PutEventOutcome = when (this) {
    is PutEventOutcomeDto.Committed -> PutEventOutcome.Committed(ulid, committedAtMs)
    is PutEventOutcomeDto.Pending -> PutEventOutcome.Pending(ulid)
    is PutEventOutcomeDto.Error -> PutEventOutcome.Error(code, message)
}
