/*
 * Verification outcome: an ok flag plus an optional error message.
 */
package uniffi.ohd_storage

data class EmergencyVerifyResult (
    var `ok`: kotlin.Boolean, 
    var `error`: kotlin.String?, 
) {

companion object

}
