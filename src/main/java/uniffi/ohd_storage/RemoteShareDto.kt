/*
 * Mutable holder of the four strings that startShareResponder later receives as its share.
 */
package uniffi.ohd_storage

/**
 * Result of `registerRemoteShare`.
 */
data class RemoteShareDto(
    var `rendezvousId`: kotlin.String, 
    var `rendezvousUrl`: kotlin.String, 
    var `longLivedCredential`: kotlin.String, 
    var `spkiPinB64url`: kotlin.String
) {
    companion object
}
