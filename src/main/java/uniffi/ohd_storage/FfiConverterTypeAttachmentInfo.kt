/*
 * Serializes an attachment record as its ulid, SHA-256 hex, byte size and optional filename, in
 * that fixed order for read, write and allocationSize.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

public object FfiConverterTypeAttachmentInfo: FfiConverterRustBuffer<AttachmentInfo> {
    override fun read(buf: ByteBuffer): AttachmentInfo {
        // Constructor arguments are positional, so reads must mirror the write order below.
        return AttachmentInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: AttachmentInfo): ULong {
        // String parts are upper bounds, so this may exceed the bytes written.
        return FfiConverterString.allocationSize(value.`ulid`) +
            FfiConverterString.allocationSize(value.`sha256Hex`) +
            FfiConverterULong.allocationSize(value.`byteSize`) +
            FfiConverterOptionalString.allocationSize(value.`filename`)
    }

    override fun write(value: AttachmentInfo, buf: ByteBuffer) {
            FfiConverterString.write(value.`ulid`, buf)
            FfiConverterString.write(value.`sha256Hex`, buf)
            FfiConverterULong.write(value.`byteSize`, buf)
            FfiConverterOptionalString.write(value.`filename`, buf)
    }
}
