/*
 * Defines how each Kotlin value is turned into bytes for the native storage engine and back. Every
 * converter provides read, write and allocationSize over a ByteBuffer; lowerIntoRustBuffer sizes a
 * native buffer with allocationSize, fills it with write and records the length, and
 * liftFromRustBuffer reads one value and checks that no bytes remain. Primitive converters pass
 * values through directly at top level and use fixed widths inside a buffer, while the Sequence
 * and Optional classes wrap an item converter to encode lists and nullable values. The singleton
 * objects at the end bind those wrappers to the concrete item types the DTO converters use.
 */
package uniffi.ohd_storage

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Moves one Kotlin type across the boundary: lift/lower for top-level arguments and returns,
 * read/write/allocationSize for a value nested inside a RustBuffer.
 */
public interface FfiConverter<KotlinType, FfiType> {
    // Writes the value into a buffer allocated by the native side; that side frees it.
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue {
        // Sizing comes first: write must not emit more bytes than allocationSize reports, or the
        // ByteBuffer throws BufferOverflowException, which the catch below turns into a freed
        // buffer and a rethrow.
        val rbuf = RustBuffer.alloc(allocationSize(value))
        try {
            val bbuf = rbuf.data!!.getByteBuffer(0, rbuf.capacity).also {
                // Big-endian order is set before any write, so every multi-byte int, long and
                // double inside the buffer uses that order.
                it.order(ByteOrder.BIG_ENDIAN)
            }
            write(value, bbuf)
            // len becomes the count of bytes write actually produced, which can be less than the
            // allocated capacity.
            rbuf.writeField("len", bbuf.position().toLong())
            return rbuf
        } catch (e: Throwable) {
            // Freeing here keeps a failed write from leaving the allocated native buffer behind.
            RustBuffer.free(rbuf)
            throw e
        }
    }

    // Reads the value and frees the buffer; bytes left over mean the two sides disagree on layout.
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        val byteBuf = rbuf.asByteBuffer()!!
        try {
            val item = read(byteBuf)
            if (byteBuf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            // The finally releases the buffer on success and on every exception from read or from
            // the leftover check.
            RustBuffer.free(rbuf)
        }
    }

    /**
     * read and write advance the ByteBuffer's position by exactly the bytes they consume or
     * produce, which is what lets nested converters run one after another on the same buffer.
     */
    fun lift(value: FfiType): KotlinType
    fun lower(value: KotlinType): FfiType
    fun read(buf: ByteBuffer): KotlinType
    fun allocationSize(value: KotlinType): ULong
    fun write(value: KotlinType, buf: ByteBuffer)
}

/** For types that always cross the boundary inside a RustBuffer. */
public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * Such types have no primitive form, so passing one at top level always goes through a whole
     * RustBuffer.
     */
    override fun lift(value: RustBuffer.ByValue) = liftFromRustBuffer(value)
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}

public object FfiConverterBoolean: FfiConverter<Boolean, Byte> {
    /**
     * Any non-zero byte lifts to true, e.g. 2 gives true; lower only ever produces 1 or 0.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0
    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())
    override fun lower(value: Boolean): Byte = if (value) 1.toByte() else 0.toByte()
    override fun allocationSize(value: Boolean) = 1UL
    override fun write(value: Boolean, buf: ByteBuffer) {
        buf.put(lower(value))
    }
}

public object FfiConverterInt: FfiConverter<Int, Int> {
    override fun lift(value: Int): Int = value
    /**
     * Int, Long and Double take 4, 8 and 8 bytes in the buffer's byte order, with no tag or
     * prefix.
     */
    override fun read(buf: ByteBuffer): Int = buf.getInt()
    override fun lower(value: Int): Int = value
    override fun allocationSize(value: Int) = 4UL
    override fun write(value: Int, buf: ByteBuffer) {
        buf.putInt(value)
    }
}

public object FfiConverterLong: FfiConverter<Long, Long> {
    override fun lift(value: Long): Long = value
    override fun read(buf: ByteBuffer): Long = buf.getLong()
    override fun lower(value: Long): Long = value
    override fun allocationSize(value: Long) = 8UL
    override fun write(value: Long, buf: ByteBuffer) {
        buf.putLong(value)
    }
}

// A u64 travels in a signed i64; toULong() restores values above Long.MAX_VALUE.
public object FfiConverterULong: FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()
    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())
    /**
     * Example: ULong.MAX_VALUE lowers to -1L and lifts back to ULong.MAX_VALUE, since both
     * conversions keep the 64 bits unchanged.
     */
    override fun lower(value: ULong): Long = value.toLong()
    override fun allocationSize(value: ULong) = 8UL
    override fun write(value: ULong, buf: ByteBuffer) {
        buf.putLong(value.toLong())
    }
}

public object FfiConverterDouble: FfiConverter<Double, Double> {
    override fun lift(value: Double): Double = value
    override fun read(buf: ByteBuffer): Double = buf.getDouble()
    override fun lower(value: Double): Double = value
    override fun allocationSize(value: Double) = 8UL
    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}

// Unlike a top-level String, bytes always carry a 4-byte length prefix, even at top level.
public object FfiConverterByteArray: FfiConverterRustBuffer<ByteArray> {
    override fun read(buf: ByteBuffer): ByteArray {
        // The 4-byte prefix sets the array size; get then fills it and throws
        // BufferUnderflowException if fewer bytes remain. A 3-byte array takes 4 + 3 = 7 bytes.
        val byteArr = ByteArray(buf.getInt())
        buf.get(byteArr)
        return byteArr
    }
    override fun allocationSize(value: ByteArray): ULong = 4UL + value.size.toULong()
    override fun write(value: ByteArray, buf: ByteBuffer) {
        buf.putInt(value.size)
        buf.put(value)
    }
}

/** A 4-byte item count, then each item in list order. */
public open class FfiConverterSequence<T>(private val item: FfiConverter<T, *>): FfiConverterRustBuffer<List<T>> {
    /**
     * List(n) calls item.read n times in order, each continuing where the previous item ended.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { item.read(buf) }
    /**
     * Example: three Longs encode as 4 + 3 × 8 = 28 bytes; an empty list is just the 4-byte zero
     * count.
     */
    override fun allocationSize(value: List<T>): ULong = 4UL + value.map { item.allocationSize(it) }.sum()
    override fun write(value: List<T>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach { item.write(it, buf) }
    }
}

/** One tag byte, 0 for null or 1 followed by the value. */
public open class FfiConverterOptional<T>(private val item: FfiConverter<T, *>): FfiConverterRustBuffer<T?> {
    /**
     * Only a zero tag means null; any other tag byte is taken as present and the value follows.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else item.read(buf)
    /**
     * Example: a null Long takes 1 byte, 5L takes 1 + 8 = 9.
     */
    override fun allocationSize(value: T?): ULong = if (value == null) 1UL else 1UL + item.allocationSize(value)
    override fun write(value: T?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            item.write(value, buf)
        }
    }
}

/**
 * These hold no state, so one shared instance per item type serves every DTO converter.
 */
public object FfiConverterOptionalString: FfiConverterOptional<String>(FfiConverterString)
public object FfiConverterOptionalLong: FfiConverterOptional<Long>(FfiConverterLong)
public object FfiConverterOptionalInt: FfiConverterOptional<Int>(FfiConverterInt)
public object FfiConverterOptionalBoolean: FfiConverterOptional<Boolean>(FfiConverterBoolean)
public object FfiConverterOptionalDouble: FfiConverterOptional<Double>(FfiConverterDouble)
public object FfiConverterOptionalTypeCaseStateDto: FfiConverterOptional<CaseStateDto>(FfiConverterTypeCaseStateDto)

/**
 * Each item converter is used for every element, so a list of DTOs encodes as the count followed
 * by each DTO's full field sequence.
 */
public object FfiConverterSequenceString: FfiConverterSequence<String>(FfiConverterString)
public object FfiConverterSequenceTypeChannelValueDto: FfiConverterSequence<ChannelValueDto>(FfiConverterTypeChannelValueDto)
public object FfiConverterSequenceTypeEventDto: FfiConverterSequence<EventDto>(FfiConverterTypeEventDto)
public object FfiConverterSequenceTypeGrantDto: FfiConverterSequence<GrantDto>(FfiConverterTypeGrantDto)
public object FfiConverterSequenceTypeGrantEventTypeRuleDto: FfiConverterSequence<GrantEventTypeRuleDto>(FfiConverterTypeGrantEventTypeRuleDto)
public object FfiConverterSequenceTypeGrantChannelRuleDto: FfiConverterSequence<GrantChannelRuleDto>(FfiConverterTypeGrantChannelRuleDto)
public object FfiConverterSequenceTypeGrantSensitivityRuleDto: FfiConverterSequence<GrantSensitivityRuleDto>(FfiConverterTypeGrantSensitivityRuleDto)
public object FfiConverterSequenceTypeAuditEntryDto: FfiConverterSequence<AuditEntryDto>(FfiConverterTypeAuditEntryDto)
public object FfiConverterSequenceTypeCaseDto: FfiConverterSequence<CaseDto>(FfiConverterTypeCaseDto)
public object FfiConverterSequenceTypePendingEventDto: FfiConverterSequence<PendingEventDto>(FfiConverterTypePendingEventDto)
public object FfiConverterSequenceTypeSignerDto: FfiConverterSequence<SignerDto>(FfiConverterTypeSignerDto)
