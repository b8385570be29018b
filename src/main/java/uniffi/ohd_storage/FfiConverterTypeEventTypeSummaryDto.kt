/*
 * Encodes an EventTypeSummaryDto as its eventType string followed by its count and reads them back
 * in that order; allocationSize is the sum of the two field sizes.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

object FfiConverterTypeEventTypeSummaryDto : FfiConverterRustBuffer<EventTypeSummaryDto> {
  override fun read(buf: ByteBuffer): EventTypeSummaryDto =
    EventTypeSummaryDto(
      FfiConverterString.read(buf),
      FfiConverterLong.read(buf),
    )

  override fun allocationSize(value: EventTypeSummaryDto) = (
      FfiConverterString.allocationSize(value.`eventType`) +
      FfiConverterLong.allocationSize(value.`count`)
  )

  override fun write(value: EventTypeSummaryDto, buf: ByteBuffer) {
    FfiConverterString.write(value.`eventType`, buf)
    FfiConverterLong.write(value.`count`, buf)
  }
}
