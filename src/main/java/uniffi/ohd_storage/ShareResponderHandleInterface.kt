/*
 * Declares the two calls a share responder handle supports.
 */
package uniffi.ohd_storage

interface ShareResponderHandleInterface {
    fun `isRunning`(): kotlin.Boolean
    fun `stop`() 
    
    companion object
}
