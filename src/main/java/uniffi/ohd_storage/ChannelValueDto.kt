/*
 * Describes one channel value and converts it to and from the native encoding: the path string,
 * then five optionals, each a tag byte followed by the value when present.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * One typed channel value of an event. Exactly one of the value fields is set; which one
 * gives the type (real, int, bool, text, enum ordinal).
 */
data class ChannelValueDto (
    var `path`: kotlin.String,
    var `realValue`: kotlin.Double?,
    var `intValue`: kotlin.Long?,
    var `boolValue`: kotlin.Boolean?,
    var `textValue`: kotlin.String?,
    var `enumOrdinal`: kotlin.Int?
) {
    companion object
}

public object FfiConverterTypeChannelValueDto: FfiConverterRustBuffer<ChannelValueDto> {
    override fun read(buf: ByteBuffer): ChannelValueDto {
        return ChannelValueDto(
            FfiConverterString.read(buf),
            FfiConverterOptionalDouble.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalInt.read(buf),
        )
    }

    /**
     * Example: with only realValue set, the optionals cost 9 + 1 + 1 + 1 + 1 = 13 bytes after the
     * path; a set intValue would cost 9, boolValue 2, enumOrdinal 5.
     */
    override fun allocationSize(value: ChannelValueDto) = (
        FfiConverterString.allocationSize(value.`path`) +
        FfiConverterOptionalDouble.allocationSize(value.`realValue`) +
        FfiConverterOptionalLong.allocationSize(value.`intValue`) +
        FfiConverterOptionalBoolean.allocationSize(value.`boolValue`) +
        FfiConverterOptionalString.allocationSize(value.`textValue`) +
        FfiConverterOptionalInt.allocationSize(value.`enumOrdinal`)
    )

    override fun write(value: ChannelValueDto, buf: ByteBuffer) {
        // write emits every present value and checks nothing, so the one-value rule has to hold
        // before conversion.
        FfiConverterString.write(value.`path`, buf)
        FfiConverterOptionalDouble.write(value.`realValue`, buf)
        FfiConverterOptionalLong.write(value.`intValue`, buf)
        FfiConverterOptionalBoolean.write(value.`boolValue`, buf)
        FfiConverterOptionalString.write(value.`textValue`, buf)
        FfiConverterOptionalInt.write(value.`enumOrdinal`, buf)
    }
}
