/*
 * Moves a GrantDto through a byte buffer as seventeen fields, written and read in one fixed order,
 * each through the converter for its type. Scalar fields come first and the four list fields come
 * last: the event-type, channel and sensitivity rule lists, then the auto-approve event-type
 * strings. The allocationSize method totals the per-field sizes so the buffer can be allocated
 * before write. The read method hands the decoded values positionally to the GrantDto constructor.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

object FfiConverterTypeGrantDto : FfiConverterRustBuffer<GrantDto> {
  /**
   * The three leading plain strings become ulid, granteeLabel and granteeKind in that order;
   * because they share a type, only their position tells them apart.
   */
  override fun read(buf: ByteBuffer): GrantDto =
    GrantDto(
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterOptionalString.read(buf),
      FfiConverterLong.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterOptionalLong.read(buf),
      FfiConverterString.read(buf),
      FfiConverterString.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterBoolean.read(buf),
      FfiConverterSequenceTypeGrantEventTypeRuleDto.read(buf),
      FfiConverterSequenceTypeGrantChannelRuleDto.read(buf),
      FfiConverterSequenceTypeGrantSensitivityRuleDto.read(buf),
      FfiConverterSequenceString.read(buf),
    )

  /**
   * This must list the same seventeen fields as write, or the computed size will not match the
   * bytes written.
   */
  override fun allocationSize(value: GrantDto) = (
      FfiConverterString.allocationSize(value.`ulid`) +
      FfiConverterString.allocationSize(value.`granteeLabel`) +
      FfiConverterString.allocationSize(value.`granteeKind`) +
      FfiConverterOptionalString.allocationSize(value.`purpose`) +
      FfiConverterLong.allocationSize(value.`createdAtMs`) +
      FfiConverterOptionalLong.allocationSize(value.`expiresAtMs`) +
      FfiConverterOptionalLong.allocationSize(value.`revokedAtMs`) +
      FfiConverterOptionalLong.allocationSize(value.`suspendedAtMs`) +
      FfiConverterString.allocationSize(value.`defaultAction`) +
      FfiConverterString.allocationSize(value.`approvalMode`) +
      FfiConverterBoolean.allocationSize(value.`aggregationOnly`) +
      FfiConverterBoolean.allocationSize(value.`stripNotes`) +
      FfiConverterBoolean.allocationSize(value.`notifyOnAccess`) +
      FfiConverterSequenceTypeGrantEventTypeRuleDto.allocationSize(value.`eventTypeRules`) +
      FfiConverterSequenceTypeGrantChannelRuleDto.allocationSize(value.`channelRules`) +
      FfiConverterSequenceTypeGrantSensitivityRuleDto.allocationSize(value.`sensitivityRules`) +
      FfiConverterSequenceString.allocationSize(value.`autoApproveEventTypes`)
  )

  override fun write(value: GrantDto, buf: ByteBuffer) {
    FfiConverterString.write(value.`ulid`, buf)
    FfiConverterString.write(value.`granteeLabel`, buf)
    FfiConverterString.write(value.`granteeKind`, buf)
    FfiConverterOptionalString.write(value.`purpose`, buf)
    FfiConverterLong.write(value.`createdAtMs`, buf)
    // expiresAtMs, revokedAtMs and suspendedAtMs are all optional longs, so only matching read and
    // write sequences keep them in their correct relative order.
    FfiConverterOptionalLong.write(value.`expiresAtMs`, buf)
    FfiConverterOptionalLong.write(value.`revokedAtMs`, buf)
    FfiConverterOptionalLong.write(value.`suspendedAtMs`, buf)
    FfiConverterString.write(value.`defaultAction`, buf)
    FfiConverterString.write(value.`approvalMode`, buf)
    // The three Boolean flags follow the String fields defaultAction and approvalMode; reordering
    // fields within either type group would silently swap their values.
    FfiConverterBoolean.write(value.`aggregationOnly`, buf)
    FfiConverterBoolean.write(value.`stripNotes`, buf)
    FfiConverterBoolean.write(value.`notifyOnAccess`, buf)
    // The rule lists go out as event-type rules, then channel rules, then sensitivity rules. Each
    // list has its own element converter, so an order mismatch with read would decode bytes with
    // the wrong converter.
    FfiConverterSequenceTypeGrantEventTypeRuleDto.write(value.`eventTypeRules`, buf)
    FfiConverterSequenceTypeGrantChannelRuleDto.write(value.`channelRules`, buf)
    FfiConverterSequenceTypeGrantSensitivityRuleDto.write(value.`sensitivityRules`, buf)
    FfiConverterSequenceString.write(value.`autoApproveEventTypes`, buf)
  }
}
