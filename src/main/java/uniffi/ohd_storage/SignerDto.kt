/*
 * Moves a SignerDto to and from a native byte buffer. read, allocationSize and write walk the five
 * fields in one fixed order: key id, label and algorithm as strings, then the registration time
 * and the optional revocation time. read only decodes what write encoded while all three keep that
 * order.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * A registered signer of emergency requests. revokedAtMs is null while it is trusted.
 */
data class SignerDto (
    var `signerKid`: kotlin.String,
    var `signerLabel`: kotlin.String,
    var `sigAlg`: kotlin.String,
    var `registeredAtMs`: kotlin.Long,
    var `revokedAtMs`: kotlin.Long?
) {
    companion object
}

public object FfiConverterTypeSignerDto: FfiConverterRustBuffer<SignerDto> {
    /**
     * The constructor argument order must stay in step with write; swapping any two fields shifts
     * every field after them.
     */
    override fun read(buf: ByteBuffer): SignerDto {
        return SignerDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterOptionalLong.read(buf),
        )
    }

    override fun allocationSize(value: SignerDto) = (
        FfiConverterString.allocationSize(value.`signerKid`) +
        FfiConverterString.allocationSize(value.`signerLabel`) +
        FfiConverterString.allocationSize(value.`sigAlg`) +
        FfiConverterLong.allocationSize(value.`registeredAtMs`) +
        FfiConverterOptionalLong.allocationSize(value.`revokedAtMs`)
    )

    override fun write(value: SignerDto, buf: ByteBuffer) {
        FfiConverterString.write(value.`signerKid`, buf)
        FfiConverterString.write(value.`signerLabel`, buf)
        FfiConverterString.write(value.`sigAlg`, buf)
        FfiConverterLong.write(value.`registeredAtMs`, buf)
        FfiConverterOptionalLong.write(value.`revokedAtMs`, buf)
    }
}
