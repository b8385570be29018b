/*
 * Describes a grant rule for one channel of an event type and converts it to and from the native
 * encoding as three strings in the fixed order eventType, channelPath, effect.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Allows ("allow") or hides ("deny") one channel of an event type.
 */
data class GrantChannelRuleDto (
    var `eventType`: kotlin.String,
    var `channelPath`: kotlin.String,
    var `effect`: kotlin.String
) {
    companion object
}

public object FfiConverterTypeGrantChannelRuleDto: FfiConverterRustBuffer<GrantChannelRuleDto> {
    override fun read(buf: ByteBuffer): GrantChannelRuleDto {
        return GrantChannelRuleDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GrantChannelRuleDto) = (
        FfiConverterString.allocationSize(value.`eventType`) +
        FfiConverterString.allocationSize(value.`channelPath`) +
        FfiConverterString.allocationSize(value.`effect`)
    )

    override fun write(value: GrantChannelRuleDto, buf: ByteBuffer) {
        // All three fields share one converter, so swapping two lines here but not in read would
        // silently exchange the values rather than fail.
        FfiConverterString.write(value.`eventType`, buf)
        FfiConverterString.write(value.`channelPath`, buf)
        FfiConverterString.write(value.`effect`, buf)
    }
}
