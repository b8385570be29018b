/*
 * Encodes a List of ChannelDto in a ByteBuffer as a 4-byte Int count followed by each element
 * through FfiConverterTypeChannelDto, and read takes them back in the same order that write puts
 * them in.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeChannelDto: FfiConverterRustBuffer<List<ChannelDto>> {
    override fun read(buf: ByteBuffer): List<ChannelDto> {
        val len = buf.getInt()
        return List<ChannelDto>(len) {
            FfiConverterTypeChannelDto.read(buf)
        }
    }

    override fun allocationSize(value: List<ChannelDto>): ULong {
        // This covers the Int count, so two items of 10 bytes each need 4 + 20 = 24 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeChannelDto.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<ChannelDto>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeChannelDto.write(it, buf)
        }
    }
}
