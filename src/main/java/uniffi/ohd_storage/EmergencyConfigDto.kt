/*
 * Holds the stored Emergency settings and converts them to and from the native encoding, field by
 * field in one fixed order shared by read, allocationSize and write.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * The storage's copy of the Emergency settings, the part that the break-glass flow reads.
 * approvalPolicy and defaultOnTimeout are lower-case names (e.g. "auto_after_n", "allow").
 */
data class EmergencyConfigDto (
    var `enabled`: kotlin.Boolean,
    var `bleBeacon`: kotlin.Boolean,
    var `approvalPolicy`: kotlin.String,
    var `approvalTimeoutSeconds`: kotlin.Int,
    var `defaultOnTimeout`: kotlin.String,
    var `historyWindowHours`: kotlin.Int,
    var `trustRootsPem`: List<kotlin.String>
) {
    companion object
}

public object FfiConverterTypeEmergencyConfigDto: FfiConverterRustBuffer<EmergencyConfigDto> {
    override fun read(buf: ByteBuffer): EmergencyConfigDto {
        return EmergencyConfigDto(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterString.read(buf),
            FfiConverterInt.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    /**
     * Example: the fixed part is 1 + 1 + 4 + 4 = 10 bytes for the two flags and two ints; an empty
     * trustRootsPem adds its 4-byte zero count, and each PEM string adds its own encoded size.
     */
    override fun allocationSize(value: EmergencyConfigDto) = (
        FfiConverterBoolean.allocationSize(value.`enabled`) +
        FfiConverterBoolean.allocationSize(value.`bleBeacon`) +
        FfiConverterString.allocationSize(value.`approvalPolicy`) +
        FfiConverterInt.allocationSize(value.`approvalTimeoutSeconds`) +
        FfiConverterString.allocationSize(value.`defaultOnTimeout`) +
        FfiConverterInt.allocationSize(value.`historyWindowHours`) +
        FfiConverterSequenceString.allocationSize(value.`trustRootsPem`)
    )

    override fun write(value: EmergencyConfigDto, buf: ByteBuffer) {
        // enabled and bleBeacon are both one-byte booleans, so writing them in the opposite order
        // from read would exchange the two flags without any error.
        FfiConverterBoolean.write(value.`enabled`, buf)
        FfiConverterBoolean.write(value.`bleBeacon`, buf)
        FfiConverterString.write(value.`approvalPolicy`, buf)
        // approvalTimeoutSeconds is a plain 4-byte int and carries no unit on the wire.
        FfiConverterInt.write(value.`approvalTimeoutSeconds`, buf)
        FfiConverterString.write(value.`defaultOnTimeout`, buf)
        FfiConverterInt.write(value.`historyWindowHours`, buf)
        FfiConverterSequenceString.write(value.`trustRootsPem`, buf)
    }
}
