/*
 * Converts RemoteShareDto to and from a ByteBuffer as four consecutive strings; read,
 * allocationSize and write all walk the fields in the same order, so the buffer carries no field
 * names.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

public object FfiConverterTypeRemoteShareDto: FfiConverterRustBuffer<RemoteShareDto> {
  override fun read(buf: ByteBuffer): RemoteShareDto {
    return RemoteShareDto(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
    )
  }

  override fun allocationSize(value: RemoteShareDto) = (
            FfiConverterString.allocationSize(value.`rendezvousId`) +
            FfiConverterString.allocationSize(value.`rendezvousUrl`) +
            FfiConverterString.allocationSize(value.`longLivedCredential`) +
            FfiConverterString.allocationSize(value.`spkiPinB64url`)
      )

  /**
   * Reordering these writes without changing read would put each string into the wrong field,
   * since decoding is purely positional.
   */
  override fun write(value: RemoteShareDto, buf: ByteBuffer) {
    FfiConverterString.write(value.`rendezvousId`, buf)
    FfiConverterString.write(value.`rendezvousUrl`, buf)
    FfiConverterString.write(value.`longLivedCredential`, buf)
    FfiConverterString.write(value.`spkiPinB64url`, buf)
  }
}
