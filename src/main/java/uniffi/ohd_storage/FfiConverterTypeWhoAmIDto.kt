/*
 * Converts WhoAmIDto to and from a ByteBuffer, handling its five fields positionally in one fixed
 * order; the two optional fields go through the optional-string converter, so they are encoded
 * differently from the required strings.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

public object FfiConverterTypeWhoAmIDto: FfiConverterRustBuffer<WhoAmIDto> {
  override fun read(buf: ByteBuffer): WhoAmIDto {
    return WhoAmIDto(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterString.read(buf),
    )
  }

  /**
   * The total is the sum of each field's encoded size, so it must use the same converter per field
   * as write.
   */
  override fun allocationSize(value: WhoAmIDto) = (
            FfiConverterString.allocationSize(value.`userUlid`) +
            FfiConverterString.allocationSize(value.`tokenKind`) +
            FfiConverterOptionalString.allocationSize(value.`grantUlid`) +
            FfiConverterOptionalString.allocationSize(value.`granteeLabel`) +
            FfiConverterString.allocationSize(value.`callerIp`)
      )

  override fun write(value: WhoAmIDto, buf: ByteBuffer) {
    FfiConverterString.write(value.`userUlid`, buf)
    FfiConverterString.write(value.`tokenKind`, buf)
    FfiConverterOptionalString.write(value.`grantUlid`, buf)
    FfiConverterOptionalString.write(value.`granteeLabel`, buf)
    FfiConverterString.write(value.`callerIp`, buf)
  }
}
