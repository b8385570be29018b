/*
 * Pairs an eventType string with its Long count, compared by value.
 */
package uniffi.ohd_storage

data class EventTypeSummaryDto (
    var `eventType`: kotlin.String, 
        var `count`: kotlin.Long
) {
    companion object
}
