/*
 * Passes a ShareResponderHandle across the foreign-function boundary as a raw native pointer,
 * either directly through lower and lift or packed into a buffer as a 64-bit address.
 */
package uniffi.ohd_storage

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * Lift a JNI/JNA raw `Pointer` into a `ShareResponderHandle` Kotlin object.
 */
public object FfiConverterTypeShareResponderHandle: FfiConverter<ShareResponderHandle, Pointer> {

    override fun lower(value: ShareResponderHandle): Pointer = value.uniffiClonePointer()

    override fun lift(value: Pointer): ShareResponderHandle = ShareResponderHandle(value)

    override fun read(buf: ByteBuffer): ShareResponderHandle {
        @Suppress("DEPRECATION")
        val ptr = Pointer(buf.getLong())
        return lift(ptr)
    }

    /**
     * Always 8 bytes, matching the single long that write puts and read takes back.
     */
    override fun allocationSize(value: ShareResponderHandle) = 8UL

    override fun write(value: ShareResponderHandle, buf: ByteBuffer) {
        @Suppress("DEPRECATION")
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
