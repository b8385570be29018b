/*
 * Serializes a channel description as namespace, name, optional value type, optional unit,
 * sensitivity class and container flag, one converter per field, with read, write and
 * allocationSize walking the fields in that same order.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

public object FfiConverterTypeChannelDto: FfiConverterRustBuffer<ChannelDto> {
    override fun read(buf: ByteBuffer): ChannelDto {
        // Reads bind positionally; swapping two string reads still parses but misassigns the
        // values.
        return ChannelDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: ChannelDto): ULong {
        // The string terms use three bytes per UTF-16 unit, so a five-character name counts 4 + 15
        // = 19 bytes.
        return FfiConverterString.allocationSize(value.`namespace`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`valueType`) +
            FfiConverterOptionalString.allocationSize(value.`unit`) +
            FfiConverterString.allocationSize(value.`sensitivityClass`) +
            FfiConverterBoolean.allocationSize(value.`isContainer`)
    }

    override fun write(value: ChannelDto, buf: ByteBuffer) {
            FfiConverterString.write(value.`namespace`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`valueType`, buf)
            FfiConverterOptionalString.write(value.`unit`, buf)
            FfiConverterString.write(value.`sensitivityClass`, buf)
            FfiConverterBoolean.write(value.`isContainer`, buf)
    }
}
