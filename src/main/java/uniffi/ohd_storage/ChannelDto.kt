/*
 * Channel description: namespace, name, optional value type and unit, sensitivity class, container
 * flag.
 */
package uniffi.ohd_storage

data class ChannelDto (
    var `namespace`: kotlin.String, 
    var `name`: kotlin.String, 
    var `valueType`: kotlin.String?, 
    var `unit`: kotlin.String?, 
    var `sensitivityClass`: kotlin.String, 
    var `isContainer`: kotlin.Boolean
) {
    companion object
}
