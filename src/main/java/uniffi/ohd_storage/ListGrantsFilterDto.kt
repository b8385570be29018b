/*
 * Describes which grants to list and encodes the two flags as single bytes followed by an optional
 * kind and an optional limit, in the same order for reading, sizing and writing.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Which grants listGrants returns; a null granteeKind or limit means no restriction.
 */
data class ListGrantsFilterDto (
    var `includeRevoked`: kotlin.Boolean,
    var `includeExpired`: kotlin.Boolean,
    var `granteeKind`: kotlin.String?,
    var `limit`: kotlin.Long?
) {
    companion object
}

public object FfiConverterTypeListGrantsFilterDto: FfiConverterRustBuffer<ListGrantsFilterDto> {
    override fun read(buf: ByteBuffer): ListGrantsFilterDto {
        return ListGrantsFilterDto(
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    /**
     * Example: with granteeKind and limit both null the filter takes 1 + 1 + 1 + 1 = 4 bytes; a
     * set limit raises that to 12.
     */
    override fun allocationSize(value: ListGrantsFilterDto) = (
        FfiConverterBoolean.allocationSize(value.`includeRevoked`) +
        FfiConverterBoolean.allocationSize(value.`includeExpired`) +
        FfiConverterOptionalString.allocationSize(value.`granteeKind`) +
        FfiConverterOptionalLong.allocationSize(value.`limit`)
    )

    override fun write(value: ListGrantsFilterDto, buf: ByteBuffer) {
        // includeRevoked comes before includeExpired; both are booleans, so only matching order
        // keeps them apart.
        FfiConverterBoolean.write(value.`includeRevoked`, buf)
        FfiConverterBoolean.write(value.`includeExpired`, buf)
        FfiConverterOptionalString.write(value.`granteeKind`, buf)
        FfiConverterOptionalLong.write(value.`limit`, buf)
    }
}
