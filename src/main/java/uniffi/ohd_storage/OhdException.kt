package uniffi.ohd_storage

import java.nio.ByteBuffer

/**
 * The storage engine's declared error. On the wire: a 4-byte variant index (1-based) and the
 * message as a string.
 */
sealed class OhdException(message: String): kotlin.Exception(message) {
    /** An argument the engine refuses, such as a malformed key. */
    class InvalidArgument(message: String) : OhdException(message)
    /** A file, event or record that does not exist. */
    class NotFound(message: String) : OhdException(message)
    /** The store could not be opened or written, including a wrong key. */
    class Storage(message: String) : OhdException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<OhdException> {
        override fun lift(error_buf: RustBuffer.ByValue): OhdException = FfiConverterTypeOhdException.lift(error_buf)
    }
}

public object FfiConverterTypeOhdException : FfiConverterRustBuffer<OhdException> {
    override fun read(buf: ByteBuffer): OhdException =
        when (buf.getInt()) {
            1 -> OhdException.InvalidArgument(FfiConverterString.read(buf))
            2 -> OhdException.NotFound(FfiConverterString.read(buf))
            3 -> OhdException.Storage(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }

    override fun allocationSize(value: OhdException): ULong = 4UL + FfiConverterString.allocationSize(value.message!!)

    override fun write(value: OhdException, buf: ByteBuffer) {
        buf.putInt(
            when (value) {
                is OhdException.InvalidArgument -> 1
                is OhdException.NotFound -> 2
                is OhdException.Storage -> 3
            },
        )
        FfiConverterString.write(value.message!!, buf)
    }
}
