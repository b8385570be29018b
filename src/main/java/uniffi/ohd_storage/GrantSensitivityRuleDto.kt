/*
 * Describes a grant rule for one sensitivity class and encodes it as two strings, sensitivityClass
 * then effect, in the same order in read, allocationSize and write.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * Allows ("allow") or hides ("deny") a sensitivity class, e.g. "mental_health".
 */
data class GrantSensitivityRuleDto (
    var `sensitivityClass`: kotlin.String,
    var `effect`: kotlin.String
) {
    companion object
}

public object FfiConverterTypeGrantSensitivityRuleDto: FfiConverterRustBuffer<GrantSensitivityRuleDto> {
    override fun read(buf: ByteBuffer): GrantSensitivityRuleDto {
        return GrantSensitivityRuleDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: GrantSensitivityRuleDto) = (
        FfiConverterString.allocationSize(value.`sensitivityClass`) +
        FfiConverterString.allocationSize(value.`effect`)
    )

    override fun write(value: GrantSensitivityRuleDto, buf: ByteBuffer) {
        // Both fields are strings, so the order here must mirror read exactly; an exchange would
        // pass unnoticed and flip class and effect.
        FfiConverterString.write(value.`sensitivityClass`, buf)
        FfiConverterString.write(value.`effect`, buf)
    }
}
