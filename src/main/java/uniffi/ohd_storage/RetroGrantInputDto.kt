/*
 * Carries one grant input across the native boundary: the converter reads, sizes and writes a
 * RetroGrantInputDto by handing the wrapped CreateGrantInputDto to that type's converter, so both
 * share one byte layout.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * A grant issued afterwards over a case's time span.
 */
data class RetroGrantInputDto (
    var `grant`: CreateGrantInputDto
) {
    companion object
}

public object FfiConverterTypeRetroGrantInputDto: FfiConverterRustBuffer<RetroGrantInputDto> {
    override fun read(buf: ByteBuffer): RetroGrantInputDto {
        return RetroGrantInputDto(
            FfiConverterTypeCreateGrantInputDto.read(buf),
        )
    }

    /**
     * The size is the wrapped grant's size; nothing is added for the wrapper itself.
     */
    override fun allocationSize(value: RetroGrantInputDto) = (
        FfiConverterTypeCreateGrantInputDto.allocationSize(value.`grant`)
    )

    override fun write(value: RetroGrantInputDto, buf: ByteBuffer) {
        FfiConverterTypeCreateGrantInputDto.write(value.`grant`, buf)
    }
}
