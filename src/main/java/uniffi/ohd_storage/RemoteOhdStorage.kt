/*
 * Wraps a handle to a native remote storage client so Kotlin code can read and change events,
 * cases, grants, audit entries and tools through the native library. Each interface method runs
 * inside callWithPointer, which raises a shared call counter, hands a cloned handle to the native
 * function and then lowers the counter again. destroy removes the initial count, and whichever
 * step brings the counter to zero runs the registered free action. Arguments are lowered by
 * FfiConverter objects, the native call reports failure through a status value, and results are
 * lifted back into Kotlin types.
 */
package uniffi.ohd_storage

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Usable as AutoCloseable, so a use block or try-with-resources releases the native handle through
 * close and destroy.
 */
open class RemoteOhdStorage: Disposable, AutoCloseable, RemoteOhdStorageInterface
{

    // The pointer is stored before registration so that the clean action captures the real handle
    // it must free.
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // The field is set to null first, so the action registered on the next line captures null
        // and does nothing when run; any method call then fails at the pointer!! in
        // uniffiClonePointer with a NullPointerException.
        this.pointer = null
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    // Null only for instances built with NoPointer; never reassigned.
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    // Makes sure the initial count is given up once, so a second destroy or close leaves the
    // counter alone.
    private val wasDestroyed = AtomicBoolean(false)
    // Starts at 1 for the owning reference and gains one per call in flight; zero means the handle
    // has been freed and no further calls are accepted.
    private val callCounter = AtomicLong(1)

    open override fun destroy() {
        // Only allow a single call to this method.
        // TODO: maybe we should log a warning if called more than once?
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Example: while one call runs the counter is 2; destroy drops it to 1 and frees
                // nothing, and the call's finally block later drops it to 0 and frees the handle
                // then.
                cleanable.clean()
            }
        }
    }

    // Serializes concurrent close calls on this instance; destroy's own compare-and-set already
    // keeps repeat calls harmless.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            // A zero counter must not be raised again, or a call would run on a handle that was
            // already freed.
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Stops c + 1 from wrapping to a negative value, which would break the zero test used
            // to decide when to free.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The block receives a fresh clone from uniffiClonePointer, not the stored pointer,
            // and the counter stays raised until the block returns or throws.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        override fun run() {
            // Skips the native free when the pointer is null, as for NoPointer instances.
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_free_remoteohdstorage(ptr, status)
                }
            }
        }
    }

    // Asks the native library for a clone of the stored handle; callWithPointer calls this while
    // holding a count, so the stored handle cannot be freed mid-clone.
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_clone_remoteohdstorage(pointer!!, status)
        }
    }





    @Throws(OhdException::class)
    override fun `auditQuery`(`filter`: AuditFilterDto): List<AuditEntryDto> =
        callWithPointer {
    // Errors reported through the status value are turned into OhdException, which is what the
    // @Throws annotation declares to Java callers.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_audit_query(
        it,
        FfiConverterTypeAuditFilterDto.lower(`filter`),
        _status)
}
    }.let {
            // Lifting runs in let, after callWithPointer has returned and dropped its count, so
            // converting the result does not hold the object alive.
            FfiConverterSequenceTypeAuditEntryDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `countEvents`(`filter`: EventFilterDto): ULong =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_count_events(
        it,
        FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    }.let {
            // The native count comes back unsigned and is lifted into ULong, so values above
            // Long.MAX_VALUE stay positive.
            FfiConverterULong.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `countSources`(`filter`: EventFilterDto): ULong =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_count_sources(
        it,
        FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    }.let {
            FfiConverterULong.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `createGrant`(`req`: CreateGrantInputDto): GrantTokenDto =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_create_grant(
        it,
        FfiConverterTypeCreateGrantInputDto.lower(`req`),
        _status)
}
    }.let {
            FfiConverterTypeGrantTokenDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `deleteEvents`(`fromMs`: Long?, `toMs`: Long?, `eventTypes`: List<String>): ULong =
        callWithPointer {
    // A null fromMs or toMs is lowered as an absent optional, leaving that side of the range open;
    // eventTypes goes across as a single lowered sequence.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_delete_events(
        it,
        FfiConverterOptionalLong.lower(`fromMs`),
        FfiConverterOptionalLong.lower(`toMs`),
        FfiConverterSequenceString.lower(`eventTypes`),
        _status)
}
    }.let {
            FfiConverterULong.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `executeTool`(`name`: kotlin.String, `inputJson`: kotlin.String): String =
        callWithPointer {
    // Both name and inputJson cross as plain strings; the JSON text is not parsed or checked on
    // this side.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_execute_tool(
        it,
        FfiConverterString.lower(`name`),
        FfiConverterString.lower(`inputJson`),
        _status)
}
    }.let {
            FfiConverterString.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `export`(): ULong =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_export(
        it,
        _status)
}
    }.let {
            FfiConverterULong.lift(it)
    }
    
    @Throws(OhdException::class)
    
    override fun `getCase`(`caseUlid`: kotlin.String): `CaseDto` =
        callWithPointer {
    // The case id is forwarded as given; no format check happens here.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_get_case(
        it,
        FfiConverterString.lower(`caseUlid`),
        _status)
}
    }.let {
            FfiConverterTypeCaseDto.lift(it)
    }
    
    @Throws(OhdException::class)
    
    override fun `listCases`(`stateFilter`: CaseStateDto?): List<`CaseDto`> =
        callWithPointer {
    // A null stateFilter is lowered as an empty optional rather than rejected.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_cases(
        it,
        FfiConverterOptionalTypeCaseStateDto.lower(`stateFilter`),
        _status)
}
    }.let {
            FfiConverterSequenceTypeCaseDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `listEventTypes`(`filter`: EventFilterDto): List<EventTypeSummaryDto> =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_event_types(
        it,
        FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    }.let {
            FfiConverterSequenceTypeEventTypeSummaryDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `listGrants`(`filter`: ListGrantsFilterDto): List<GrantDto> =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_grants(
        it,
        FfiConverterTypeListGrantsFilterDto.lower(`filter`),
        _status)
}
    }.let {
            FfiConverterSequenceTypeGrantDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `listPending`(): List<PendingEventDto> =
        callWithPointer {
    // Takes no arguments besides the handle and status; the pending entries come back as one
    // sequence that is lifted into a list.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_pending(
        it,
        _status)
}
    }.let {
            FfiConverterSequenceTypePendingEventDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `listTools`(): String =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_tools(
        it,
        _status)
}
    }.let {
            FfiConverterString.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `protocolVersion`(): String =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_protocol_version(
        it,
        _status)
}
    }.let {
            FfiConverterString.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `putEvent`(`input`: EventInputDto): PutEventOutcomeDto =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_put_event(
        it,
        FfiConverterTypeEventInputDto.lower(`input`),
        _status)
}
    }.let {
            FfiConverterTypePutEventOutcomeDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `putEvents`(`inputs`: List<EventInputDto>, `atomic`: kotlin.Boolean): List<PutEventOutcomeDto> =
        callWithPointer {
    // All inputs are lowered into one sequence and the atomic flag is forwarded as a lowered
    // Boolean; the outcomes come back as a single list.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_put_events(
        it,
        FfiConverterSequenceTypeEventInputDto.lower(`inputs`),
        FfiConverterBoolean.lower(`atomic`),
        _status)
}
    }.let {
            FfiConverterSequenceTypePutEventOutcomeDto.lift(it)
    }
    
    @Throws(OhdException::class)
    override fun `queryEvents`(`filter`: EventFilterDto): List<EventDto> =
        callWithPointer {
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_query_events(
        it,
        FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    }.let {
            FfiConverterSequenceTypeEventDto.lift(it)
    }
    
    
    // Uses uniffiRustCall with no error type, so no OhdException is declared; the native call
    // returns nothing to lift and the result is Unit.
    override fun `setBearerToken`(`token`: kotlin.String) =
        try {
    callWithPointer {
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_set_bearer_token(
        it,
        FfiConverterString.lower(`token`),
        _status)
}
    }
    } catch (e: kotlin.Exception) {
        throw e
    }
    
    @Throws(OhdException::class)
    override fun `whoami`(): WhoAmIDto =
        callWithPointer {
    // Like the other methods, the identity record is lifted only after the call counter has been
    // released.
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_whoami(
        it,
        _status)
}
    }.let {
            FfiConverterTypeWhoAmIDto.lift(it)
    }
    
    

    
    companion object {
        @Throws(OhdException::class)
        fun `connect`(`baseUrl`: kotlin.String, `bearerToken`: kotlin.String): RemoteOhdStorage {
            // Needs no existing object, so there is no callWithPointer; the native constructor
            // returns a new handle that FfiConverterTypeRemoteOhdStorage lifts into an instance,
            // and a failed connect raises OhdException.
            return FfiConverterTypeRemoteOhdStorage.lift(uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_constructor_remoteohdstorage_connect(
        FfiConverterString.lower(`baseUrl`),
        FfiConverterString.lower(`bearerToken`),_status)
})
        }
        
    }

}
