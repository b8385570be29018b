/*
 * Carries the id of a new grant with its bearer token across the native boundary as two strings,
 * grantUlid first and token second.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * A created grant and the bearer token that exercises it.
 */
data class GrantTokenDto (
    var `grantUlid`: kotlin.String,
    var `token`: kotlin.String
) {
    companion object
}

public object FfiConverterTypeGrantTokenDto: FfiConverterRustBuffer<GrantTokenDto> {
    override fun read(buf: ByteBuffer): GrantTokenDto {
        return GrantTokenDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GrantTokenDto) = (
        FfiConverterString.allocationSize(value.`grantUlid`) +
        FfiConverterString.allocationSize(value.`token`)
    )

    override fun write(value: GrantTokenDto, buf: ByteBuffer) {
        // The order must match read, since two strings swapped on one side would hand the token
        // back as the id.
        FfiConverterString.write(value.`grantUlid`, buf)
        FfiConverterString.write(value.`token`, buf)
    }
}
