/*
 * Encodes a List of EventInputDto in a ByteBuffer as a 4-byte Int count followed by each element
 * through FfiConverterTypeEventInputDto, and read takes them back in the same order that write
 * puts them in.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer
import kotlin.ULong

public object FfiConverterSequenceTypeEventInputDto: FfiConverterRustBuffer<List<EventInputDto>> {
    override fun read(buf: ByteBuffer): List<EventInputDto> {
        val len = buf.getInt()
        // List(len) runs the builder once per index in ascending order, so the elements are read
        // one after another from buf's current position.
        return List<EventInputDto>(len) {
            FfiConverterTypeEventInputDto.read(buf)
        }
    }

    override fun allocationSize(value: List<EventInputDto>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeEventInputDto.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<EventInputDto>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeEventInputDto.write(it, buf)
        }
    }
}
