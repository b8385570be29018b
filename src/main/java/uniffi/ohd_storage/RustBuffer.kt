/*
 * Mirrors a native byte buffer so JNA can pass it to and from the native library by value or by
 * reference. The companion asks the library to allocate or free buffers and checks the call status
 * after each, while create only wraps values the caller supplies.
 */
package uniffi.ohd_storage

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Field order must match the native layout exactly: capacity, then len, then data.
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // `capacity` and `len` hold unsigned values in signed JVM longs.
    @JvmField var capacity: Long = 0
    @JvmField var len: Long = 0
    @JvmField var data: Pointer? = null

    class ByReference : RustBuffer(), Structure.ByReference
    class ByValue : RustBuffer(), Structure.ByValue

    internal fun setValue(other: RustBuffer) {
        capacity = other.capacity
        len = other.len
        data = other.data
    }

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            val buf = UniffiLib.INSTANCE.ffi_ohd_storage_bindings_rustbuffer_alloc(size.toLong(), status)
            // Status is checked before the null test, so a native error surfaces as that error;
            // any null data, even for size zero, then throws.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            if (buf.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buf
        }

        /**
         * Makes no native call; toLong keeps the bit pattern, so values above Long.MAX_VALUE
         * become negative.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            val buf = RustBuffer.ByValue()
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_ohd_storage_bindings_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Returns null when data is null; the view covers len bytes and is big-endian.
     */
    fun asByteBuffer(): ByteBuffer? =
        data?.getByteBuffer(0L, len)?.also {
            it.order(ByteOrder.BIG_ENDIAN)
        }
}
