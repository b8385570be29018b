package uniffi.ohd_storage

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeRemoteOhdStorage: FfiConverter<RemoteOhdStorage, Pointer> {
    override fun lower(value: RemoteOhdStorage): Pointer {
        return value.uniffiClonePointer()
    }

    /**
     * Each lift wraps the pointer in a new RemoteOhdStorage, and read goes through it too.
     */
    override fun lift(value: Pointer): RemoteOhdStorage {
        return RemoteOhdStorage(value)
    }

    override fun read(buf: ByteBuffer): RemoteOhdStorage {
        // The Long integer read at the current position represents the pointer
        return lift(Pointer(buf.getLong()))
    }

    /**
     * This is eight bytes, the width of the Long that write puts and read gets for the pointer.
     */
    override fun allocationSize(value: RemoteOhdStorage) = 8UL

    override fun write(value: RemoteOhdStorage, buf: ByteBuffer) {
        // The Long integer written at the current position represents the pointer
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
