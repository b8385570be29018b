/*
 * Describes read and write permission on one event type and encodes it as a string followed by two
 * one-byte booleans, canRead first.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Whether a grant may read and/or write events of one type.
 */
data class GrantEventTypeRuleDto (
    var `eventType`: kotlin.String,
    var `canRead`: kotlin.Boolean,
    var `canWrite`: kotlin.Boolean
) {
    companion object
}

public object FfiConverterTypeGrantEventTypeRuleDto: FfiConverterRustBuffer<GrantEventTypeRuleDto> {
    override fun read(buf: ByteBuffer): GrantEventTypeRuleDto {
        return GrantEventTypeRuleDto(
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Beyond the event type string the rule always adds exactly 2 bytes, one per boolean.
     */
    override fun allocationSize(value: GrantEventTypeRuleDto) = (
        FfiConverterString.allocationSize(value.`eventType`) +
        FfiConverterBoolean.allocationSize(value.`canRead`) +
        FfiConverterBoolean.allocationSize(value.`canWrite`)
    )

    override fun write(value: GrantEventTypeRuleDto, buf: ByteBuffer) {
        FfiConverterString.write(value.`eventType`, buf)
        // canRead precedes canWrite; as both are booleans, a reorder on one side only swaps the
        // permissions without any error.
        FfiConverterBoolean.write(value.`canRead`, buf)
        FfiConverterBoolean.write(value.`canWrite`, buf)
    }
}
