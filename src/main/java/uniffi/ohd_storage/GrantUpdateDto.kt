/*
 * Describes a partial grant update and encodes both fields as optionals, each a tag byte and, when
 * set, the value.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Fields to change on a grant; null leaves a field as it is.
 */
data class GrantUpdateDto (
    var `granteeLabel`: kotlin.String?,
    var `expiresAtMs`: kotlin.Long?
) {
    companion object
}

public object FfiConverterTypeGrantUpdateDto: FfiConverterRustBuffer<GrantUpdateDto> {
    override fun read(buf: ByteBuffer): GrantUpdateDto {
        return GrantUpdateDto(
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    /**
     * Example: with both fields null the update encodes as two zero tag bytes, 2 bytes in all;
     * setting expiresAtMs adds 8.
     */
    override fun allocationSize(value: GrantUpdateDto) = (
        FfiConverterOptionalString.allocationSize(value.`granteeLabel`) +
        FfiConverterOptionalLong.allocationSize(value.`expiresAtMs`)
    )

    override fun write(value: GrantUpdateDto, buf: ByteBuffer) {
        FfiConverterOptionalString.write(value.`granteeLabel`, buf)
        FfiConverterOptionalLong.write(value.`expiresAtMs`, buf)
    }
}
