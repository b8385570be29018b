package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Selects events. Both time bounds are inclusive and may be null; an empty eventTypesIn means
 * every type; a null limit means no limit. Matches come newest first.
 */
data class EventFilterDto (
    var `fromMs`: kotlin.Long?,
    var `toMs`: kotlin.Long?,
    var `eventTypesIn`: List<kotlin.String>,
    /** When true, events written as parts of a container (topLevel false) are left out. */
    var `topLevelOnly`: kotlin.Boolean,
    /** When false, events replaced by a correction are left out. */
    var `includeSuperseded`: kotlin.Boolean,
    var `limit`: kotlin.Long?
) {
    companion object
}

public object FfiConverterTypeEventFilterDto: FfiConverterRustBuffer<EventFilterDto> {
    override fun read(buf: ByteBuffer): EventFilterDto {
        return EventFilterDto(
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    override fun allocationSize(value: EventFilterDto) = (
        FfiConverterOptionalLong.allocationSize(value.`fromMs`) +
        FfiConverterOptionalLong.allocationSize(value.`toMs`) +
        FfiConverterSequenceString.allocationSize(value.`eventTypesIn`) +
        FfiConverterBoolean.allocationSize(value.`topLevelOnly`) +
        FfiConverterBoolean.allocationSize(value.`includeSuperseded`) +
        FfiConverterOptionalLong.allocationSize(value.`limit`)
    )

    override fun write(value: EventFilterDto, buf: ByteBuffer) {
        FfiConverterOptionalLong.write(value.`fromMs`, buf)
        FfiConverterOptionalLong.write(value.`toMs`, buf)
        FfiConverterSequenceString.write(value.`eventTypesIn`, buf)
        FfiConverterBoolean.write(value.`topLevelOnly`, buf)
        FfiConverterBoolean.write(value.`includeSuperseded`, buf)
        FfiConverterOptionalLong.write(value.`limit`, buf)
    }
}
