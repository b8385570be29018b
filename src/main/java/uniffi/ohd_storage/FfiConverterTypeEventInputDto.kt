/*
 * Serializes an EventInputDto into a byte buffer and reads one back, handing each of its sixteen
 * fields to the converter for its type in one fixed order. The allocationSize method sums the
 * per-field sizes so the buffer can be allocated before write. The read method takes fields in
 * write's order and feeds them positionally to the EventInputDto constructor. Unlike EventDto,
 * this type has no ulid or deletedAtMs field, and topLevel is an optional Boolean here rather than
 * a plain one.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

object FfiConverterTypeEventInputDto : FfiConverterRustBuffer<EventInputDto> {
  /**
   * The argument position is the only thing tying each decoded value to its property: the optional
   * Int read third becomes tzOffsetMinutes, and the last optional string becomes inputUnit.
   */
  override fun read(buf: ByteBuffer): EventInputDto =
    EventInputDto(
      FfiConverterLong.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterOptionalInt.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterSequenceTypeChannelValueDto.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalBoolean.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterOptionalString.read(buf),
    )

  /**
   * Each term must match one write call below; a field added to write but not here leaves the
   * computed size short of what write emits.
   */
  override fun allocationSize(value: EventInputDto) = (
      FfiConverterLong.allocationSize(value.`timestampMs`) +
      FfiConverterOptionalLong.allocationSize(value.`durationMs`) +
      FfiConverterOptionalInt.allocationSize(value.`tzOffsetMinutes`) +
      FfiConverterOptionalString.allocationSize(value.`tzName`) +
      FfiConverterString.allocationSize(value.`eventType`) +
      FfiConverterSequenceTypeChannelValueDto.allocationSize(value.`channels`) +
      FfiConverterOptionalString.allocationSize(value.`deviceId`) +
      FfiConverterOptionalString.allocationSize(value.`appName`) +
      FfiConverterOptionalString.allocationSize(value.`appVersion`) +
      FfiConverterOptionalString.allocationSize(value.`source`) +
      FfiConverterOptionalString.allocationSize(value.`sourceId`) +
      FfiConverterOptionalString.allocationSize(value.`notes`) +
      FfiConverterOptionalBoolean.allocationSize(value.`topLevel`) +
      FfiConverterOptionalString.allocationSize(value.`payloadJson`) +
      FfiConverterOptionalString.allocationSize(value.`correlationId`) +
      FfiConverterOptionalString.allocationSize(value.`inputUnit`)
  )

  override fun write(value: EventInputDto, buf: ByteBuffer) {
    FfiConverterLong.write(value.`timestampMs`, buf)
    FfiConverterOptionalLong.write(value.`durationMs`, buf)
    FfiConverterOptionalInt.write(value.`tzOffsetMinutes`, buf)
    FfiConverterOptionalString.write(value.`tzName`, buf)
    FfiConverterString.write(value.`eventType`, buf)
    FfiConverterSequenceTypeChannelValueDto.write(value.`channels`, buf)
    // Six OptionalString fields run in a row from deviceId to notes, so reordering them here still
    // compiles but shifts values into neighbouring properties on read.
    FfiConverterOptionalString.write(value.`deviceId`, buf)
    FfiConverterOptionalString.write(value.`appName`, buf)
    FfiConverterOptionalString.write(value.`appVersion`, buf)
    FfiConverterOptionalString.write(value.`source`, buf)
    FfiConverterOptionalString.write(value.`sourceId`, buf)
    FfiConverterOptionalString.write(value.`notes`, buf)
    FfiConverterOptionalBoolean.write(value.`topLevel`, buf)
    FfiConverterOptionalString.write(value.`payloadJson`, buf)
    FfiConverterOptionalString.write(value.`correlationId`, buf)
    // inputUnit is written last, matching the final constructor argument read above.
    FfiConverterOptionalString.write(value.`inputUnit`, buf)
  }
}
