/*
 * Describes the result of writing one event as one of three variants and converts it to and from
 * the native encoding. read maps the leading index to a variant, allocationSize adds the index to
 * that variant's field sizes, and write emits the index and the fields; all three must agree on
 * the numbering Committed 1, Pending 2, Error 3.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * What became of one event written: committed to the store, held for the user's approval, or
 * refused with a code (e.g. "INVALID_ARGUMENT") and a message.
 */
sealed class PutEventOutcomeDto {
    data class Committed(
        val `ulid`: kotlin.String,
        val `committedAtMs`: kotlin.Long,
    ) : PutEventOutcomeDto() {
        companion object
    }

    data class Pending(
        val `ulid`: kotlin.String,
    ) : PutEventOutcomeDto() {
        companion object
    }

    data class Error(
        val `code`: kotlin.String,
        val `message`: kotlin.String,
    ) : PutEventOutcomeDto() {
        companion object
    }

    companion object
}

// On the wire: the 1-based variant index as a 4-byte int, then that variant's fields.
public object FfiConverterTypePutEventOutcomeDto : FfiConverterRustBuffer<PutEventOutcomeDto> {
    override fun read(buf: ByteBuffer): PutEventOutcomeDto =
        when (buf.getInt()) {
            // Fields are read in declaration order right after the index; an index outside 1 to 3
            // throws rather than guessing a variant.
            1 -> PutEventOutcomeDto.Committed(FfiConverterString.read(buf), FfiConverterLong.read(buf))
            2 -> PutEventOutcomeDto.Pending(FfiConverterString.read(buf))
            3 -> PutEventOutcomeDto.Error(FfiConverterString.read(buf), FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid enum value, something is very wrong!!")
        }

    /**
     * Example: a Pending outcome costs 4 plus its ulid string; Committed adds the string and 8 for
     * the time. This when is an expression, so the compiler rejects it if a variant is left out.
     */
    override fun allocationSize(value: PutEventOutcomeDto): ULong = 4UL +
        when (value) {
            is PutEventOutcomeDto.Committed -> FfiConverterString.allocationSize(value.`ulid`) + FfiConverterLong.allocationSize(value.`committedAtMs`)
            is PutEventOutcomeDto.Pending -> FfiConverterString.allocationSize(value.`ulid`)
            is PutEventOutcomeDto.Error -> FfiConverterString.allocationSize(value.`code`) + FfiConverterString.allocationSize(value.`message`)
        }

    override fun write(value: PutEventOutcomeDto, buf: ByteBuffer) {
        when (value) {
            is PutEventOutcomeDto.Committed -> {
                buf.putInt(1)
                FfiConverterString.write(value.`ulid`, buf)
                FfiConverterLong.write(value.`committedAtMs`, buf)
            }
            is PutEventOutcomeDto.Pending -> {
                buf.putInt(2)
                FfiConverterString.write(value.`ulid`, buf)
            }
            is PutEventOutcomeDto.Error -> {
                buf.putInt(3)
                FfiConverterString.write(value.`code`, buf)
                FfiConverterString.write(value.`message`, buf)
            }
        }
    }
}
