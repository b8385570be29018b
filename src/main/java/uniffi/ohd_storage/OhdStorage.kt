/*
 * Wraps a native storage object behind a Kotlin class and hands each method call to a matching
 * UniffiLib.INSTANCE function over JNA. Instances come from the companion's create or open, or
 * from the Pointer constructor. Every instance method runs inside callWithPointer, which raises a
 * reference count, passes a cloned pointer and lowers the count afterwards. Arguments go through
 * FfiConverter*.lower before the native call and results through the matching lift after it, with
 * native errors raised as OhdException where an error handler is passed. cleanable.clean() runs
 * only when the count reaches zero, which needs destroy or close to have run and no call to still
 * be in flight.
 */
package uniffi.ohd_storage

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns one native handle and implements OhdStorageInterface by forwarding each call. Disposable
 * and AutoCloseable both end in destroy, so Kotlin's use { } releases the handle when the block
 * exits.
 */
@Suppress("UNCHECKED_CAST")
open class OhdStorage: Disposable, AutoCloseable, OhdStorageInterface {

    /**
     * Adopts an existing native pointer and registers a UniffiCleanAction for it at once, so the
     * cleanable that destroy and callWithPointer later trigger already holds what it must free.
     */
    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
        
    }

    /**
     * Creates an object without a connected Rust object. Any attempt to
     * actually use an object constructed this way will fail.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noPointer: NoPointer) {
        // With pointer null, the registered action has nothing to free, and any method call gets
        // past the counter check but then stops at pointer!! inside uniffiClonePointer.
        this.pointer = null
        // Here `pointer` reads the field just set to null, so UniffiCleanAction receives null.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
        
    }

    /**
     * Null only for objects built with NoPointer, and never reassigned after construction since it
     * is a val.
     */
    protected val pointer: Pointer?
    protected val cleanable: UniffiCleaner.Cleanable

    /**
     * Lets destroy's decrement happen at most once, so repeated destroy or close calls cannot eat
     * into the counts held by calls in flight.
     */
    private val wasDestroyed = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner's reference, and each running callWithPointer adds one. Whoever
     * brings it to 0 runs cleanable.clean(). Once it is 0 the object counts as destroyed and new
     * calls are refused.
     */
    private val callCounter = AtomicLong(1L)

    /**
     * Freeing waits for calls still running. With one call in flight the counter is 2. destroy
     * drops it to 1, and that call's finally block then takes it to 0 and runs clean().
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable.clean()
            }
        }
    }

    /**
     * The lock only orders concurrent close calls. The guard against a second decrement is the
     * atomic flag inside destroy.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Runs block with a fresh pointer while holding a count on the object, so a concurrent destroy
     * cannot free the native object mid-call. Because it is inline, each method's argument
     * lowering and native call are expanded in place inside this counting.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the count once per attempt. If another thread changes it before compareAndSet,
            // the loop reads it again and repeats both checks.
            val c = this.callCounter.get()
            // Zero means destroy has run and the last call has finished, so clean() has already
            // been triggered.
            if (c == 0L) {
                throw IllegalStateException("${javaClass.simpleName} object has already been destroyed")
            }
            // Refuses the call before c + 1 could wrap around to Long.MIN_VALUE.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // uniffiClonePointer runs inside the try, so if cloning or block throws, finally still
            // gives back the count taken above.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // The count reaches 0 here only when destroy ran during this call, so this call is
                // the last user and does the cleanup.
                cleanable.clean()
            }
        }
    }

    // Frees the Rust object; holds only the pointer, not `this`.
    private class UniffiCleanAction(private val pointer: Pointer?) : Runnable {
        /**
         * Invoked through the registered cleanable. For a null pointer, which happens with
         * NoPointer objects, nothing is freed.
         */
        override fun run() {
            pointer?.let { ptr ->
                uniffiRustCall { status ->
                    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_free_ohdstorage(ptr, status)
                }
            }
        }
    }

    /**
     * Gets a new pointer from the native side for the stored one instead of handing out the stored
     * pointer, and every callWithPointer call does this. pointer!! throws NullPointerException for
     * NoPointer objects. It uses uniffiRustCall with no error handler.
     */
    fun uniffiClonePointer(): Pointer {
        return uniffiRustCall() { status ->
            UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_clone_ohdstorage(pointer!!, status)
        }
    }

    /**
     * Factory functions. Each one returns an OhdStorage built by FfiConverterTypeOhdStorage.lift
     * from a native constructor's result.
     */
    companion object {
        
        /**
         * create and open differ only in the native constructor they call. Both lower path and
         * keyHex as strings and pass the OhdException companion itself as the error handler,
         * whereas instance methods pass OhdException.ErrorHandler.
         */
        @Throws(OhdException::class)
        fun `create`(`path`: kotlin.String, `keyHex`: kotlin.String): OhdStorage {
            return FfiConverterTypeOhdStorage.lift(
                uniffiRustCallWithError(OhdException) { _status ->
                UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_constructor_ohdstorage_create(
                    FfiConverterString.lower(`path`),
                    FfiConverterString.lower(`keyHex`),
                    _status)
                }
            )
        }
        
        /**
         * Same shape as create. A native failure surfaces as OhdException instead of a returned
         * object.
         */
        @Throws(OhdException::class)
        fun `open`(`path`: kotlin.String, `keyHex`: kotlin.String): OhdStorage {
            return FfiConverterTypeOhdStorage.lift(
                uniffiRustCallWithError(OhdException) { _status ->
                UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_constructor_ohdstorage_open(
                    FfiConverterString.lower(`path`),
                    FfiConverterString.lower(`keyHex`),
                    _status)
                }
            )
        }
        
    }

    /**
     * No declared return type, so the method's type is whatever the error-handled native call
     * yields and nothing is lifted. The Boolean flag is lowered with FfiConverterBoolean next to
     * the ULID string.
     */
    @Throws(OhdException::class)
    override fun `approvePending`(`pendingUlid`: kotlin.String, `alsoAutoApproveEventType`: kotlin.Boolean) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_approve_pending(
            it,
            FfiConverterString.lower(`pendingUlid`),FfiConverterBoolean.lower(`alsoAutoApproveEventType`),
        _status)
}
    }
    
    /**
     * filename and mimeType are nullable and go through FfiConverterOptionalString, so either may
     * be null. data is lowered whole as a byte array.
     */
    @Throws(OhdException::class)
    override fun `attachBlob`(`eventUlid`: kotlin.String, `filename`: kotlin.String?, `mimeType`: kotlin.String?, `data`: kotlin.ByteArray): AttachmentInfo =
        callWithPointer {
    FfiConverterTypeAttachmentInfo.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_attach_blob(
            it,
            FfiConverterString.lower(`eventUlid`),FfiConverterOptionalString.lower(`filename`),FfiConverterOptionalString.lower(`mimeType`),FfiConverterByteArray.lower(`data`),
        _status)
}
    )
    }
    
    /**
     * The whole result list is lifted in one FfiConverterSequenceTypeAuditEntryDto step after the
     * native call returns.
     */
    @Throws(OhdException::class)
    override fun `auditQuery`(`filter`: AuditFilterDto): List<AuditEntryDto> =
        callWithPointer {
    FfiConverterSequenceTypeAuditEntryDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_audit_query(
            it,
            FfiConverterTypeAuditFilterDto.lower(`filter`),
        _status)
}
    )
    }
    
    /**
     * The native count is lifted to an unsigned ULong. countSources, listEventTypes and
     * queryEvents use the same EventFilterDto lowering.
     */
    @Throws(OhdException::class)
    override fun `countEvents`(`filter`: EventFilterDto): kotlin.ULong =
        callWithPointer {
    FfiConverterULong.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_count_events(
            it,
            FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    )
    }
    
    /**
     * Same filter lowering as countEvents, but a different native function.
     */
    @Throws(OhdException::class)
    override fun `countSources`(`filter`: EventFilterDto): kotlin.ULong =
        callWithPointer {
    FfiConverterULong.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_count_sources(
            it,
            FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    )
    }
    
    /**
     * Lowers the request DTO and lifts a GrantTokenDto, the same result type that
     * issueRetrospectiveGrant returns.
     */
    @Throws(OhdException::class)
    override fun `createGrant`(`req`: CreateGrantInputDto): GrantTokenDto =
        callWithPointer {
    FfiConverterTypeGrantTokenDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_create_grant(
            it,
            FfiConverterTypeCreateGrantInputDto.lower(`req`),
        _status)
}
    )
    }
    

    /**
     * Declares no OhdException and uses uniffiRustCall with no error handler. name and inputJson
     * both go in as strings and the result comes back as a string.
     */
    override fun `executeTool`(`name`: kotlin.String, `inputJson`: kotlin.String): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_execute_tool(
            it,
            FfiConverterString.lower(`name`),FfiConverterString.lower(`inputJson`),
        _status)
}
    )
    }
    
    /**
     * Takes no arguments beyond the pointer and lifts the whole result into one ByteArray.
     */
    @Throws(OhdException::class)
    override fun `exportAll`(): kotlin.ByteArray =
        callWithPointer {
    FfiConverterByteArray.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_export_all(
            it,
        _status)
}
    )
    }
    
    /**
     * Like approvePending, it has no declared return type and lifts nothing.
     */
    @Throws(OhdException::class)
    override fun `forceCloseCase`(`caseUlid`: kotlin.String) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_force_close_case(
            it,
            FfiConverterString.lower(`caseUlid`),
        _status)
}
    }
    

    override fun `formatVersion`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_format_version(
            it,
        _status)
}
    )
    }
    
    /**
     * Takes a case ULID string, as forceCloseCase and issueRetrospectiveGrant do, and lifts a
     * CaseDetailDto.
     */
    @Throws(OhdException::class)
    override fun `getCase`(`caseUlid`: kotlin.String): CaseDetailDto =
        callWithPointer {
    FfiConverterTypeCaseDetailDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_get_case(
            it,
            FfiConverterString.lower(`caseUlid`),
        _status)
}
    )
    }
    
    /**
     * Pairs with setEmergencyConfig: both go through FfiConverterTypeEmergencyConfigDto, this one
     * lifting and that one lowering.
     */
    @Throws(OhdException::class)
    override fun `getEmergencyConfig`(): EmergencyConfigDto =
        callWithPointer {
    FfiConverterTypeEmergencyConfigDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_get_emergency_config(
            it,
        _status)
}
    )
    }
    
    /**
     * fromMs and toMs are signed Longs, lowered as they are. eventTypes is lowered as a string
     * sequence, and the returned count is unsigned.
     */
    @Throws(OhdException::class)
    override fun `hardDeleteEventsInRange`(`fromMs`: kotlin.Long, `toMs`: kotlin.Long, `eventTypes`: List<kotlin.String>): kotlin.ULong =
        callWithPointer {
    FfiConverterULong.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_hard_delete_events_in_range(
            it,
            FfiConverterLong.lower(`fromMs`),FfiConverterLong.lower(`toMs`),FfiConverterSequenceString.lower(`eventTypes`),
        _status)
}
    )
    }
    
    /**
     * Takes the case ULID and a RetroGrantInputDto together and returns the same GrantTokenDto
     * type as createGrant.
     */
    @Throws(OhdException::class)
    override fun `issueRetrospectiveGrant`(`caseUlid`: kotlin.String, `req`: RetroGrantInputDto): GrantTokenDto =
        callWithPointer {
    FfiConverterTypeGrantTokenDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_issue_retrospective_grant(
            it,
            FfiConverterString.lower(`caseUlid`),FfiConverterTypeRetroGrantInputDto.lower(`req`),
        _status)
}
    )
    }
    
    @Throws(OhdException::class)
    override fun `issueSelfSessionToken`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_issue_self_session_token(
            it,
        _status)
}
    )
    }
    
    /**
     * stateFilter is nullable and lowered through FfiConverterOptionalTypeCaseStateDto, so null is
     * an accepted argument.
     */
    @Throws(OhdException::class)
    override fun `listCases`(`stateFilter`: CaseStateDto?): List<CaseDto> =
        callWithPointer {
    FfiConverterSequenceTypeCaseDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_cases(
            it,
            FfiConverterOptionalTypeCaseStateDto.lower(`stateFilter`),
        _status)
}
    )
    }
    
    @Throws(OhdException::class)
    override fun `listChannels`(): List<ChannelDto> =
        callWithPointer {
    FfiConverterSequenceTypeChannelDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_channels(
            it,
        _status)
}
    )
    }
    
    @Throws(OhdException::class)
    override fun `listEventTypes`(`filter`: EventFilterDto): List<EventTypeSummaryDto> =
        callWithPointer {
    FfiConverterSequenceTypeEventTypeSummaryDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_event_types(
            it,
            FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    )
    }
    
    /**
     * Lowers a ListGrantsFilterDto, which is a separate filter type from the EventFilterDto used
     * by the event queries.
     */
    @Throws(OhdException::class)
    override fun `listGrants`(`filter`: ListGrantsFilterDto): List<GrantDto> =
        callWithPointer {
    FfiConverterSequenceTypeGrantDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_grants(
            it,
            FfiConverterTypeListGrantsFilterDto.lower(`filter`),
        _status)
}
    )
    }
    
    @Throws(OhdException::class)
    override fun `listPending`(): List<PendingEventDto> =
        callWithPointer {
    FfiConverterSequenceTypePendingEventDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_pending(
            it,
        _status)
}
    )
    }
    
    /**
     * Lifts a list whose element type, SignerDto, is also what registerSigner returns.
     */
    @Throws(OhdException::class)
    override fun `listSigners`(): List<SignerDto> =
        callWithPointer {
    FfiConverterSequenceTypeSignerDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_signers(
            it,
        _status)
}
    )
    }
    

    /**
     * Returns a string without error mapping, like executeTool.
     */
    override fun `listTools`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_tools(
            it,
        _status)
}
    )
    }
    

    /**
     * Asks the native object for its path, since this class does not store the argument given to
     * create or open.
     */
    override fun `path`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_path(
            it,
        _status)
}
    )
    }
    

    override fun `protocolVersion`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_protocol_version(
            it,
        _status)
}
    )
    }
    
    /**
     * Single-event form. putEventBatch and putEvents instead take lists through
     * FfiConverterSequenceTypeEventInputDto and return one outcome list.
     */
    @Throws(OhdException::class)
    override fun `putEvent`(`input`: EventInputDto): PutEventOutcomeDto =
        callWithPointer {
    FfiConverterTypePutEventOutcomeDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_put_event(
            it,
            FfiConverterTypeEventInputDto.lower(`input`),
        _status)
}
    )
    }
    
    /**
     * Passes only the list, with no atomic flag, unlike putEvents.
     */
    @Throws(OhdException::class)
    override fun `putEventBatch`(`events`: List<EventInputDto>): List<PutEventOutcomeDto> =
        callWithPointer {
    FfiConverterSequenceTypePutEventOutcomeDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_put_event_batch(
            it,
            FfiConverterSequenceTypeEventInputDto.lower(`events`),
        _status)
}
    )
    }
    
    /**
     * Same list lowering as putEventBatch, plus the atomic Boolean lowered with
     * FfiConverterBoolean.
     */
    @Throws(OhdException::class)
    override fun `putEvents`(`inputs`: List<EventInputDto>, `atomic`: kotlin.Boolean): List<PutEventOutcomeDto> =
        callWithPointer {
    FfiConverterSequenceTypePutEventOutcomeDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_put_events(
            it,
            FfiConverterSequenceTypeEventInputDto.lower(`inputs`),FfiConverterBoolean.lower(`atomic`),
        _status)
}
    )
    }
    
    /**
     * The filter is lowered inside callWithPointer before the native call, and the full EventDto
     * list is lifted after it returns.
     */
    @Throws(OhdException::class)
    override fun `queryEvents`(`filter`: EventFilterDto): List<EventDto> =
        callWithPointer {
    FfiConverterSequenceTypeEventDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_query_events(
            it,
            FfiConverterTypeEventFilterDto.lower(`filter`),
        _status)
}
    )
    }
    
    /**
     * shareLabel is the only optional argument and the other three strings are required. The
     * RemoteShareDto lifted here is the type startShareResponder takes as share.
     */
    @Throws(OhdException::class)
    override fun `registerRemoteShare`(`grantUlid`: kotlin.String, `relayOrigin`: kotlin.String, `identityKeyHex`: kotlin.String, `shareLabel`: kotlin.String?): RemoteShareDto =
        callWithPointer {
    FfiConverterTypeRemoteShareDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_register_remote_share(
            it,
            FfiConverterString.lower(`grantUlid`),FfiConverterString.lower(`relayOrigin`),FfiConverterString.lower(`identityKeyHex`),FfiConverterOptionalString.lower(`shareLabel`),
        _status)
}
    )
    }
    
    /**
     * Four required strings, all lowered with FfiConverterString in the order signerKid,
     * signerLabel, sigAlg, publicKeyPem.
     */
    @Throws(OhdException::class)
    override fun `registerSigner`(`signerKid`: kotlin.String, `signerLabel`: kotlin.String, `sigAlg`: kotlin.String, `publicKeyPem`: kotlin.String): SignerDto =
        callWithPointer {
    FfiConverterTypeSignerDto.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_register_signer(
            it,
            FfiConverterString.lower(`signerKid`),FfiConverterString.lower(`signerLabel`),FfiConverterString.lower(`sigAlg`),FfiConverterString.lower(`publicKeyPem`),
        _status)
}
    )
    }
    
    /**
     * reason is optional. There is no declared return type, so nothing is lifted.
     */
    @Throws(OhdException::class)
    override fun `rejectPending`(`pendingUlid`: kotlin.String, `reason`: kotlin.String?) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_reject_pending(
            it,
            FfiConverterString.lower(`pendingUlid`),FfiConverterOptionalString.lower(`reason`),
        _status)
}
    }
    
    /**
     * Chart spec JSON and the dark flag go in and a string comes back. Errors here are mapped
     * through OhdException.ErrorHandler, unlike in executeTool.
     */
    @Throws(OhdException::class)
    override fun `renderChartJson`(`chartSpecJson`: kotlin.String, `dark`: kotlin.Boolean): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_render_chart_json(
            it,
            FfiConverterString.lower(`chartSpecJson`),FfiConverterBoolean.lower(`dark`),
        _status)
}
    )
    }
    
    /**
     * Takes only the dark flag beyond the pointer.
     */
    @Throws(OhdException::class)
    override fun `renderHeartRateShowcase`(`dark`: kotlin.Boolean): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_render_heart_rate_showcase(
            it,
            FfiConverterBoolean.lower(`dark`),
        _status)
}
    )
    }
    
    /**
     * Same shape as renderChartJson: a JSON string and the dark flag in, a string out.
     */
    @Throws(OhdException::class)
    override fun `renderWidgetJson`(`widgetJson`: kotlin.String, `dark`: kotlin.Boolean): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_render_widget_json(
            it,
            FfiConverterString.lower(`widgetJson`),FfiConverterBoolean.lower(`dark`),
        _status)
}
    )
    }
    
    /**
     * Same argument shape as rejectPending: a ULID string and an optional reason.
     */
    @Throws(OhdException::class)
    override fun `revokeGrant`(`grantUlid`: kotlin.String, `reason`: kotlin.String?) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_revoke_grant(
            it,
            FfiConverterString.lower(`grantUlid`),FfiConverterOptionalString.lower(`reason`),
        _status)
}
    }
    
    /**
     * Takes only the signer kid, the key that registerSigner lowers first.
     */
    @Throws(OhdException::class)
    override fun `revokeSigner`(`signerKid`: kotlin.String) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_revoke_signer(
            it,
            FfiConverterString.lower(`signerKid`),
        _status)
}
    }
    
    @Throws(OhdException::class)
    override fun `setEmergencyConfig`(`cfg`: EmergencyConfigDto) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_set_emergency_config(
            it,
            FfiConverterTypeEmergencyConfigDto.lower(`cfg`),
        _status)
}
    }
    
    /**
     * suspended is a plain Boolean, and no result is lifted.
     */
    @Throws(OhdException::class)
    override fun `setGrantSuspended`(`grantUlid`: kotlin.String, `suspended`: kotlin.Boolean) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_set_grant_suspended(
            it,
            FfiConverterString.lower(`grantUlid`),FfiConverterBoolean.lower(`suspended`),
        _status)
}
    }
    
    /**
     * cutoffMs is a signed Long, and the unsigned count is lifted to ULong.
     */
    @Throws(OhdException::class)
    override fun `softDeleteEventsBefore`(`cutoffMs`: kotlin.Long): kotlin.ULong =
        callWithPointer {
    FfiConverterULong.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_soft_delete_events_before(
            it,
            FfiConverterLong.lower(`cutoffMs`),
        _status)
}
    )
    }
    
    /**
     * Passes the grant ULID, the RemoteShareDto, the relay URL, the identity key string and the
     * allowInsecureDev flag in that order, then lifts a ShareResponderHandle.
     */
    @Throws(OhdException::class)
    override fun `startShareResponder`(`grantUlid`: kotlin.String, `share`: RemoteShareDto, `relayTunnelUrl`: kotlin.String, `identityKeyHex`: kotlin.String, `allowInsecureDev`: kotlin.Boolean): ShareResponderHandle =
        callWithPointer {
    FfiConverterTypeShareResponderHandle.lift(
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_start_share_responder(
            it,
            FfiConverterString.lower(`grantUlid`),FfiConverterTypeRemoteShareDto.lower(`share`),FfiConverterString.lower(`relayTunnelUrl`),FfiConverterString.lower(`identityKeyHex`),FfiConverterBoolean.lower(`allowInsecureDev`),
        _status)
}
    )
    }
    
    /**
     * Lowers a GrantUpdateDto for the given grant. There is no declared return type, so nothing is
     * lifted.
     */
    @Throws(OhdException::class)
    override fun `updateGrant`(`grantUlid`: kotlin.String, `update`: GrantUpdateDto) =
        callWithPointer {
        uniffiRustCallWithError(OhdException.ErrorHandler) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_update_grant(
            it,
            FfiConverterString.lower(`grantUlid`),FfiConverterTypeGrantUpdateDto.lower(`update`),
        _status)
}
    }
    

    /**
     * Even without error mapping, a destroyed object throws IllegalStateException from
     * callWithPointer before any native call is made.
     */
    override fun `userUlid`(): kotlin.String =
        callWithPointer {
    FfiConverterString.lift(
        uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_method_ohdstorage_user_ulid(
            it,
        _status)
}
    )
    }
    

}
