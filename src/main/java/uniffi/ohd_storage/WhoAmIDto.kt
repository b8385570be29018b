/*
 * Mutable data record of five strings; only grantUlid and granteeLabel may be null.
 */
package uniffi.ohd_storage

data class WhoAmIDto (
    var `userUlid`: kotlin.String, 
        var `tokenKind`: kotlin.String, 
        var `grantUlid`: kotlin.String?, 
        var `granteeLabel`: kotlin.String?, 
        var `callerIp`: kotlin.String
) {
    companion object { }
}
