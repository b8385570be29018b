/*
 * Describes one care case and converts it to and from the native encoding; read, allocationSize
 * and write walk the six fields in one order, since the bytes carry no field names.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * A care case. endedAtMs is null while the case is open.
 */
data class CaseDto (
    var `ulid`: kotlin.String,
    var `caseType`: kotlin.String,
    var `label`: kotlin.String?,
    var `state`: CaseStateDto,
    var `startedAtMs`: kotlin.Long,
    var `endedAtMs`: kotlin.Long?
) {
    companion object
}

public object FfiConverterTypeCaseDto: FfiConverterRustBuffer<CaseDto> {
    override fun read(buf: ByteBuffer): CaseDto {
        return CaseDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterTypeCaseStateDto.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    /**
     * Example: apart from the two strings, an open case without a label costs 1 (null label) + 4
     * (state) + 8 (startedAtMs) + 1 (null endedAtMs) = 14 bytes; a set endedAtMs adds 8.
     */
    override fun allocationSize(value: CaseDto) = (
        FfiConverterString.allocationSize(value.`ulid`) +
        FfiConverterString.allocationSize(value.`caseType`) +
        FfiConverterOptionalString.allocationSize(value.`label`) +
        FfiConverterTypeCaseStateDto.allocationSize(value.`state`) +
        FfiConverterLong.allocationSize(value.`startedAtMs`) +
        FfiConverterOptionalLong.allocationSize(value.`endedAtMs`)
    )

    override fun write(value: CaseDto, buf: ByteBuffer) {
        FfiConverterString.write(value.`ulid`, buf)
        FfiConverterString.write(value.`caseType`, buf)
        FfiConverterOptionalString.write(value.`label`, buf)
        // state goes out as its 1-based position in 4 bytes, e.g. CLOSED as 2.
        FfiConverterTypeCaseStateDto.write(value.`state`, buf)
        FfiConverterLong.write(value.`startedAtMs`, buf)
        FfiConverterOptionalLong.write(value.`endedAtMs`, buf)
    }
}
