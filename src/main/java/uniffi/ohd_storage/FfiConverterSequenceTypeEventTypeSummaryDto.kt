/*
 * Moves lists of event type summaries through a byte buffer as a four-byte count followed by each
 * element in order, each handled by the single-item converter.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

public object FfiConverterSequenceTypeEventTypeSummaryDto: FfiConverterRustBuffer<List<EventTypeSummaryDto>> {
    override fun read(buf: ByteBuffer): List<EventTypeSummaryDto> {
        val len = buf.getInt()
        return List<EventTypeSummaryDto>(len) {
            FfiConverterTypeEventTypeSummaryDto.read(buf)
        }
    }

    override fun allocationSize(value: List<EventTypeSummaryDto>): ULong {
        val sizeForLength = 4UL
        // Two items sized 10 and 12 give 4 + 22 = 26 bytes.
        val sizeForItems = value.map { FfiConverterTypeEventTypeSummaryDto.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<EventTypeSummaryDto>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeEventTypeSummaryDto.write(it, buf)
        }
    }
}
