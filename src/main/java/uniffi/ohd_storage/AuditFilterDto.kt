/*
 * Carries audit query criteria across the native boundary as a buffer record. All six fields are
 * optional and use the optional Long and String converters. read, allocationSize and write visit
 * them in the same order: fromMs and toMs first, then actorType, opKind, channel and limit. That
 * shared order defines the byte layout.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Selects audit entries; every field may be null, meaning no restriction.
 */
data class AuditFilterDto (
    var `fromMs`: kotlin.Long?,
    var `toMs`: kotlin.Long?,
    var `actorType`: kotlin.String?,
    var `opKind`: kotlin.String?,
    var `channel`: kotlin.String?,
    var `limit`: kotlin.Long?
) {
    companion object
}

public object FfiConverterTypeAuditFilterDto: FfiConverterRustBuffer<AuditFilterDto> {
    override fun read(buf: ByteBuffer): AuditFilterDto {
        return AuditFilterDto(
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    /**
     * Total encoded bytes of all six optional fields; this must match what write emits.
     */
    override fun allocationSize(value: AuditFilterDto) = (
        FfiConverterOptionalLong.allocationSize(value.`fromMs`) +
        FfiConverterOptionalLong.allocationSize(value.`toMs`) +
        FfiConverterOptionalString.allocationSize(value.`actorType`) +
        FfiConverterOptionalString.allocationSize(value.`opKind`) +
        FfiConverterOptionalString.allocationSize(value.`channel`) +
        FfiConverterOptionalLong.allocationSize(value.`limit`)
    )

    /**
     * The field order must equal read's order. A null field is still written through its optional
     * converter, so every field takes space.
     */
    override fun write(value: AuditFilterDto, buf: ByteBuffer) {
        FfiConverterOptionalLong.write(value.`fromMs`, buf)
        FfiConverterOptionalLong.write(value.`toMs`, buf)
        FfiConverterOptionalString.write(value.`actorType`, buf)
        FfiConverterOptionalString.write(value.`opKind`, buf)
        FfiConverterOptionalString.write(value.`channel`, buf)
        FfiConverterOptionalLong.write(value.`limit`, buf)
    }
}
