/*
 * Holds one audit record and converts it to and from a ByteBuffer for the native storage library.
 * The converter reads, sizes and writes the five fields in declaration order, using optional
 * converters for the nullable grantUlid and channel. That shared order is the byte layout, so
 * reordering a field in one method but not the others corrupts every field after it.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * One access to the store. grantUlid names the grant that the access went through or concerned.
 */
data class AuditEntryDto (
    var `tsMs`: kotlin.Long,
    var `actorType`: kotlin.String,
    var `grantUlid`: kotlin.String?,
    var `opKind`: kotlin.String,
    var `channel`: kotlin.String?
) {
    companion object
}

public object FfiConverterTypeAuditEntryDto: FfiConverterRustBuffer<AuditEntryDto> {
    override fun read(buf: ByteBuffer): AuditEntryDto {
        return AuditEntryDto(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums each field's encoded size, so the buffer can be sized before write fills it.
     */
    override fun allocationSize(value: AuditEntryDto) = (
        FfiConverterLong.allocationSize(value.`tsMs`) +
        FfiConverterString.allocationSize(value.`actorType`) +
        FfiConverterOptionalString.allocationSize(value.`grantUlid`) +
        FfiConverterString.allocationSize(value.`opKind`) +
        FfiConverterOptionalString.allocationSize(value.`channel`)
    )

    override fun write(value: AuditEntryDto, buf: ByteBuffer) {
        FfiConverterLong.write(value.`tsMs`, buf)
        FfiConverterString.write(value.`actorType`, buf)
        FfiConverterOptionalString.write(value.`grantUlid`, buf)
        FfiConverterString.write(value.`opKind`, buf)
        FfiConverterOptionalString.write(value.`channel`, buf)
    }
}
