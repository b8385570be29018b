/*
 * Mutable event record: ulid, timestamp, optional duration, event type, channel values, top-level
 * flag and optional notes, source, deletion time, JSON payload and correlation id.
 */
package uniffi.ohd_storage

data class EventDto (
    var `ulid`: kotlin.String, 
    var `timestampMs`: kotlin.Long, 
    var `durationMs`: kotlin.Long?, 
    var `eventType`: kotlin.String, 
    var `channels`: List<ChannelValueDto>, 
    var `notes`: kotlin.String?, 
    var `source`: kotlin.String?, 
    var `deletedAtMs`: kotlin.Long?, 
    var `topLevel`: kotlin.Boolean, 
    var `payloadJson`: kotlin.String?, 
    var `correlationId`: kotlin.String?
) {
    companion object
}
