/*
 * Holds one event as mutable properties: timestampMs, eventType and the channels list are
 * required, and every other field may be null. As a data class it compares, hashes, prints and
 * copies by all sixteen constructor properties.
 */
package uniffi.ohd_storage

data class EventInputDto (
    var `timestampMs`: kotlin.Long, 
        var `durationMs`: kotlin.Long?, 
        var `tzOffsetMinutes`: kotlin.Int?, 
        var `tzName`: kotlin.String?, 
        var `eventType`: kotlin.String, 
        var `channels`: List<ChannelValueDto>, 
        var `deviceId`: kotlin.String?, 
        var `appName`: kotlin.String?, 
        var `appVersion`: kotlin.String?, 
        var `source`: kotlin.String?, 
        var `sourceId`: kotlin.String?, 
        var `notes`: kotlin.String?, 
        var `topLevel`: kotlin.Boolean?, 
        var `payloadJson`: kotlin.String?, 
        var `correlationId`: kotlin.String?, 
        var `inputUnit`: kotlin.String?
) {
    companion object
}
