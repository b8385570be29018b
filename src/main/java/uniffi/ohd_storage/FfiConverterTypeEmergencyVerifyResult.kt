/*
 * Serializes an emergency verification result as its success flag followed by an optional error
 * message, with read, write and allocationSize sharing that order.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

public object FfiConverterTypeEmergencyVerifyResult: FfiConverterRustBuffer<EmergencyVerifyResult> {
    override fun read(buf: ByteBuffer): EmergencyVerifyResult {
        // The flag must be read first because write emits it before the error text.
        return EmergencyVerifyResult(
            FfiConverterBoolean.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: EmergencyVerifyResult): ULong {
        return FfiConverterBoolean.allocationSize(value.`ok`) +
            FfiConverterOptionalString.allocationSize(value.`error`)
    }

    override fun write(value: EmergencyVerifyResult, buf: ByteBuffer) {
            FfiConverterBoolean.write(value.`ok`, buf)
            FfiConverterOptionalString.write(value.`error`, buf)
    }
}
