/*
 * Mutable record of an attachment's ulid, SHA-256 hex digest, byte size and optional filename.
 */
package uniffi.ohd_storage

data class AttachmentInfo (
    var `ulid`: kotlin.String, 
    var `sha256Hex`: kotlin.String, 
    var `byteSize`: kotlin.ULong, 
    var `filename`: kotlin.String?, 
) {

companion object

}
