/*
 * Pairs a case with its grant ids for the native side: the converter encodes the nested case
 * first, then the id list as a 4-byte count and its strings, and reads them back in that same
 * order.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * A case with the grants issued on it.
 */
data class CaseDetailDto (
    var `case`: CaseDto,
    var `grantUlids`: List<kotlin.String>
) {
    companion object
}

public object FfiConverterTypeCaseDetailDto: FfiConverterRustBuffer<CaseDetailDto> {
    override fun read(buf: ByteBuffer): CaseDetailDto {
        return CaseDetailDto(
            FfiConverterTypeCaseDto.read(buf),
            FfiConverterSequenceString.read(buf),
        )
    }

    override fun allocationSize(value: CaseDetailDto) = (
        FfiConverterTypeCaseDto.allocationSize(value.`case`) +
        FfiConverterSequenceString.allocationSize(value.`grantUlids`)
    )

    override fun write(value: CaseDetailDto, buf: ByteBuffer) {
        FfiConverterTypeCaseDto.write(value.`case`, buf)
        FfiConverterSequenceString.write(value.`grantUlids`, buf)
    }
}
