package uniffi.ohd_storage

import com.sun.jna.Pointer
import java.nio.ByteBuffer

object FfiConverterTypeOhdStorage: FfiConverter<OhdStorage, Pointer> {
    override fun lower(value: OhdStorage): Pointer = value.uniffiClonePointer()

    // Each lift wraps the pointer in a new OhdStorage that owns that reference.
    override fun lift(value: Pointer): OhdStorage = OhdStorage(value)

    override fun read(buf: ByteBuffer): OhdStorage = lift(Pointer(buf.getLong()))

    override fun allocationSize(value: OhdStorage) = 8UL

    override fun write(value: OhdStorage, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
