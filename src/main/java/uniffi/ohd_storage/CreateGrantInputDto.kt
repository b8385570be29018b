/*
 * Describes the permissions of a grant to be created and encodes its eleven fields for the native
 * side. read, allocationSize and write each walk the fields in the same declaration order, and the
 * bytes carry no field names, so position alone decides which value lands in which field.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * What a new grant allows. The event-type lists and the denied sensitivity classes become the
 * grant's rules; strictForEmergency keeps an emergency grant to exactly these rules.
 */
data class CreateGrantInputDto (
    var `granteeLabel`: kotlin.String,
    var `granteeKind`: kotlin.String,
    var `purpose`: kotlin.String?,
    var `approvalMode`: kotlin.String,
    var `defaultAction`: kotlin.String,
    var `expiresAtMs`: kotlin.Long?,
    var `readEventTypes`: List<kotlin.String>,
    var `writeEventTypes`: List<kotlin.String>,
    var `autoApproveEventTypes`: List<kotlin.String>,
    var `denySensitivityClasses`: List<kotlin.String>,
    var `strictForEmergency`: kotlin.Boolean
) {
    companion object
}

public object FfiConverterTypeCreateGrantInputDto: FfiConverterRustBuffer<CreateGrantInputDto> {
    override fun read(buf: ByteBuffer): CreateGrantInputDto {
        // Constructor arguments are positional, so each read must line up with the field of the
        // same position; five strings and four string lists sit next to each other here.
        return CreateGrantInputDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalLong.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Example: with purpose and expiresAtMs null and all four lists empty, the non-string part
     * costs 1 + 1 + 4 × 4 + 1 = 19 bytes, one tag each for the two nulls, a zero count per list
     * and one byte for the flag.
     */
    override fun allocationSize(value: CreateGrantInputDto) = (
        FfiConverterString.allocationSize(value.`granteeLabel`) +
        FfiConverterString.allocationSize(value.`granteeKind`) +
        FfiConverterOptionalString.allocationSize(value.`purpose`) +
        FfiConverterString.allocationSize(value.`approvalMode`) +
        FfiConverterString.allocationSize(value.`defaultAction`) +
        FfiConverterOptionalLong.allocationSize(value.`expiresAtMs`) +
        FfiConverterSequenceString.allocationSize(value.`readEventTypes`) +
        FfiConverterSequenceString.allocationSize(value.`writeEventTypes`) +
        FfiConverterSequenceString.allocationSize(value.`autoApproveEventTypes`) +
        FfiConverterSequenceString.allocationSize(value.`denySensitivityClasses`) +
        FfiConverterBoolean.allocationSize(value.`strictForEmergency`)
    )

    override fun write(value: CreateGrantInputDto, buf: ByteBuffer) {
        FfiConverterString.write(value.`granteeLabel`, buf)
        FfiConverterString.write(value.`granteeKind`, buf)
        FfiConverterOptionalString.write(value.`purpose`, buf)
        FfiConverterString.write(value.`approvalMode`, buf)
        FfiConverterString.write(value.`defaultAction`, buf)
        FfiConverterOptionalLong.write(value.`expiresAtMs`, buf)
        FfiConverterSequenceString.write(value.`readEventTypes`, buf)
        // readEventTypes and writeEventTypes share a converter, so writing them in the opposite
        // order from read would swap read and write rights without any error.
        FfiConverterSequenceString.write(value.`writeEventTypes`, buf)
        FfiConverterSequenceString.write(value.`autoApproveEventTypes`, buf)
        FfiConverterSequenceString.write(value.`denySensitivityClasses`, buf)
        FfiConverterBoolean.write(value.`strictForEmergency`, buf)
    }
}
