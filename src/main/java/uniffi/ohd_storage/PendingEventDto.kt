/*
 * Describes an event awaiting approval and encodes it as its own id, the grant's id, the
 * submission time and then the full event, nested inline by the event's own converter.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * An event written through a grant that waits for the user's approval.
 */
data class PendingEventDto (
    var `ulid`: kotlin.String,
    var `grantUlid`: kotlin.String,
    var `submittedAtMs`: kotlin.Long,
    var `event`: EventDto
) {
    companion object
}

public object FfiConverterTypePendingEventDto: FfiConverterRustBuffer<PendingEventDto> {
    override fun read(buf: ByteBuffer): PendingEventDto {
        return PendingEventDto(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterTypeEventDto.read(buf),
        )
    }

    /**
     * Besides the two strings and the event, the fixed part is the 8-byte submittedAtMs, with no
     * tag since it cannot be null.
     */
    override fun allocationSize(value: PendingEventDto) = (
        FfiConverterString.allocationSize(value.`ulid`) +
        FfiConverterString.allocationSize(value.`grantUlid`) +
        FfiConverterLong.allocationSize(value.`submittedAtMs`) +
        FfiConverterTypeEventDto.allocationSize(value.`event`)
    )

    override fun write(value: PendingEventDto, buf: ByteBuffer) {
        FfiConverterString.write(value.`ulid`, buf)
        FfiConverterString.write(value.`grantUlid`, buf)
        FfiConverterLong.write(value.`submittedAtMs`, buf)
        FfiConverterTypeEventDto.write(value.`event`, buf)
    }
}
