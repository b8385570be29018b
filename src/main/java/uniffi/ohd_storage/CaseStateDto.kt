package uniffi.ohd_storage

import java.nio.ByteBuffer

enum class CaseStateDto {
    OPEN,
    CLOSED;

    companion object
}

// On the wire: the 1-based position of the entry as a 4-byte int.
public object FfiConverterTypeCaseStateDto: FfiConverterRustBuffer<CaseStateDto> {
    override fun read(buf: ByteBuffer) = try {
        CaseStateDto.entries[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: CaseStateDto) = 4UL

    override fun write(value: CaseStateDto, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
