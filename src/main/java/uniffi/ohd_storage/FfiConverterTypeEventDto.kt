/*
 * Converts an EventDto to and from a byte buffer by passing each of its eleven fields to the
 * converter for that field's type. The write method emits the fields in a fixed order. The read
 * method consumes them in that same order and passes them positionally to the EventDto
 * constructor. The allocationSize method adds up the per-field sizes so the buffer can be sized
 * before write is called. Changing any one of these three sequences without the other two
 * misaligns every later field.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

object FfiConverterTypeEventDto : FfiConverterRustBuffer<EventDto> {
  /**
   * Each converter must leave the buffer position just past what it consumed; the first string
   * read becomes ulid and the last optional string becomes correlationId.
   */
  override fun read(buf: ByteBuffer): EventDto =
    EventDto(
      FfiConverterString.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterString.read(buf),
      FfiConverterSequenceTypeChannelValueDto.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
    )

  override fun allocationSize(value: EventDto) = (
      FfiConverterString.allocationSize(value.`ulid`) +
      FfiConverterLong.allocationSize(value.`timestampMs`) +
      FfiConverterOptionalLong.allocationSize(value.`durationMs`) +
      FfiConverterString.allocationSize(value.`eventType`) +
      FfiConverterSequenceTypeChannelValueDto.allocationSize(value.`channels`) +
      FfiConverterOptionalString.allocationSize(value.`notes`) +
      FfiConverterOptionalString.allocationSize(value.`source`) +
      FfiConverterOptionalLong.allocationSize(value.`deletedAtMs`) +
      FfiConverterBoolean.allocationSize(value.`topLevel`) +
      FfiConverterOptionalString.allocationSize(value.`payloadJson`) +
      FfiConverterOptionalString.allocationSize(value.`correlationId`)
  )

  override fun write(value: EventDto, buf: ByteBuffer) {
    FfiConverterString.write(value.`ulid`, buf)
    FfiConverterLong.write(value.`timestampMs`, buf)
    FfiConverterOptionalLong.write(value.`durationMs`, buf)
    FfiConverterString.write(value.`eventType`, buf)
    FfiConverterSequenceTypeChannelValueDto.write(value.`channels`, buf)
    // notes and source share a converter type, so swapping these two lines would still compile but
    // would exchange their values when read back.
    FfiConverterOptionalString.write(value.`notes`, buf)
    FfiConverterOptionalString.write(value.`source`, buf)
    FfiConverterOptionalLong.write(value.`deletedAtMs`, buf)
    FfiConverterBoolean.write(value.`topLevel`, buf)
    FfiConverterOptionalString.write(value.`payloadJson`, buf)
    FfiConverterOptionalString.write(value.`correlationId`, buf)
  }
}
