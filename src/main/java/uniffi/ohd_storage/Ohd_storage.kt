/*
 * Binds Kotlin to a native library through JNA and gives Kotlin callers plain functions over it.
 * Before use, the library's contract version and a checksum for each exported function must match
 * the values held here, so a library built from different declarations fails early with a
 * RuntimeException instead of misreading arguments. Each call works the same way: arguments are
 * lowered with FfiConverter objects, the native function runs with a fresh status struct, the
 * status is checked, and the returned buffer is lifted back into a Kotlin value. The
 * trait-interface helpers run the other way, turning Kotlin exceptions into status codes for a
 * native caller.
 */
package uniffi.ohd_storage

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Status codes carried in UniffiRustCallStatus.code; the trait-interface helpers below write 1
 * with an error lowered by the caller's converter, and 2 with an exception's text as a string
 * buffer.
 */
const val UNIFFI_CALL_SUCCESS = 0.toByte()
const val UNIFFI_CALL_ERROR = 1.toByte()
const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()

/**
 * Gives the callback a new status, lets the native call fill it, and only then checks it, so the
 * captured return value reaches the caller only when the check passes; on any non-success code the
 * value is dropped and an exception is thrown instead.
 */
internal inline fun <U, E: Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    // A fresh status for each call keeps one call's error code or buffer from being read as the
    // result of another.
    val status = UniffiRustCallStatus()
    val return_value = callback(status)
    // This must come after the callback and before the return, because the status is only
    // meaningful once the native side has written it.
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}

/**
 * Chooses exactly one outcome per status: success returns normally, an expected error becomes
 * whatever exception the handler builds, a panic becomes InternalException, and every other code
 * also becomes InternalException.
 */
internal fun <E: Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        // The handler decides how error_buf is decoded, so each error type supplies its own lift;
        // for functions declared with OhdException, that companion object is the handler.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // A panic may come back with an empty buffer when the message itself could not be built.
        if (status.error_buf.len > 0) {
            // A non-empty buffer in the panic case is read as a plain string, the same encoding
            // that uniffiTraitInterfaceCall writes for unexpected errors.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

/**
 * Used by functions that declare no error type, such as formatVersion and verifyEmergencyRequest;
 * the null handler is what receives an error status on these calls, while panics still take the
 * InternalException path.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

/**
 * Runs Kotlin code on behalf of a native caller: the result of makeCall is passed to writeReturn,
 * and any kotlin.Exception is written into callStatus as code 2 with e.toString() as its message,
 * so the exception never crosses back into native code.
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // writeReturn is inside the try as well, so a failure while storing the result is reported
        // the same way as a failure in makeCall.
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // On success the status is left untouched, so its code stays whatever the caller set
        // before the call.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Same as uniffiTraitInterfaceCall, except that exceptions of the declared type E are reported as
 * expected errors; E must be reified, and therefore the function inline, so that the is E check
 * can run at runtime.
 */
internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // For example, with E as OhdException, a thrown OhdException gets code 1 and a buffer from
        // lowerError, while an IllegalStateException gets code 2 and its toString() text.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

// A system property can point the loader at a different native library.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For componentName "ohd_storage" the property key is
    // "uniffi.component.ohd_storage.libraryOverride"; any non-null value, even an empty one, is
    // returned as it is.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    // JNA turns this base name into the platform's file name, for example
    // libohd_storage_bindings.so on Linux.
    return "ohd_storage_bindings"
}

private inline fun <reified Lib : Library> loadIndirect(
    componentName: String
): Lib {
    // Native.load binds each method of the Lib interface to the exported symbol of the same name;
    // JNA throws UnsatisfiedLinkError if the library cannot be found.
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}

/**
 * Must pass before any other call into the library, since a different contract can change how
 * every argument and status is laid out.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // The contract version these bindings were built against; the native side reports its own
    // through the call below, and the two must be equal.
    val bindings_contract_version = 26
    val scaffolding_contract_version = lib.ffi_ohd_storage_bindings_uniffi_contract_version()
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Compares every exported checksum with the value these bindings expect and stops at the first
 * mismatch; one differing function is enough to reject the whole library, whether or not that
 * function is ever called.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Checks are on 16-bit Short values and need an exact match; the order only decides which
    // mismatch is reported first, since every message is the same.
    if (lib.uniffi_ohd_storage_bindings_checksum_func_format_version() != 5720.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_generate_storage_identity_key() != 15788.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_protocol_version() != 4198.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_render_chart_json_mock() != 8110.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_render_heart_rate_showcase_mock() != 17376.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_render_widget_json_mock() != 19240.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_storage_version() != (-1809).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_func_verify_emergency_request() != (-1912).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // From here the checks cover methods of the OhdStorage object, one for each exported method.
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_approve_pending() != 16766.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_attach_blob() != 20209.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_audit_query() != (-15939).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_count_events() != (-26191).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_count_sources() != (-24443).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_create_grant() != (-30153).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_execute_tool() != (-31626).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_export_all() != 17521.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_force_close_case() != (-19452).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_format_version() != 18787.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_get_case() != (-27097).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_get_emergency_config() != (-6247).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_hard_delete_events_in_range() != 24674.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_issue_retrospective_grant() != 1312.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_issue_self_session_token() != 12982.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_cases() != 6797.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_channels() != 9296.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_event_types() != 30702.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_grants() != 2692.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_pending() != 27179.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_signers() != 26209.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_tools() != (-4347).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_path() != (-31461).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_protocol_version() != 3099.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_put_event() != 31886.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_put_event_batch() != 23198.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_put_events() != 6656.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_query_events() != (-24712).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_register_remote_share() != (-6238).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_register_signer() != (-4416).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_reject_pending() != (-26589).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_render_chart_json() != (-20051).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_render_heart_rate_showcase() != (-6271).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_render_widget_json() != (-31372).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_revoke_grant() != (-10353).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_revoke_signer() != (-4837).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_set_emergency_config() != (-19974).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_set_grant_suspended() != (-23889).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_soft_delete_events_before() != 12261.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_start_share_responder() != 293.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_update_grant() != (-30371).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_ohdstorage_user_ulid() != 8984.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // Checks for RemoteOhdStorage methods follow; they are separate symbols from the OhdStorage
    // methods even where the names match, so each needs its own checksum.
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_audit_query() != 25531.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_count_events() != (-19243).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_count_sources() != (-5585).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_create_grant() != 31151.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_delete_events() != (-4450).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_execute_tool() != (-2115).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_export() != (-2739).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_get_case() != (-30184).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_cases() != (-6659).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_event_types() != 28692.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_grants() != (-20039).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_pending() != (-894).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_tools() != 4162.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_protocol_version() != (-17850).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_put_event() != 28904.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_put_events() != (-12995).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_query_events() != 6795.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_set_bearer_token() != 30423.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_whoami() != 20735.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // ShareResponderHandle methods, then the three constructors, are checked last with the same
    // rule.
    if (lib.uniffi_ohd_storage_bindings_checksum_method_shareresponderhandle_is_running() != (-4088).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_method_shareresponderhandle_stop() != 31063.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_constructor_ohdstorage_create() != 9674.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_constructor_ohdstorage_open() != 28039.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_ohd_storage_bindings_checksum_constructor_remoteohdstorage_connect() != 25040.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

// Runs the block, then destroys the receiver; errors from destroy() are swallowed.
inline fun <T : Disposable?, R> T.use(block: (T) -> R) =
    try {
        // The block's result, or its exception, is what use returns or rethrows; the finally
        // clause still runs either way.
        block(this)
    } finally {
        try {
            // The safe call lets use run on a null receiver, in which case only the block runs.
            this?.destroy()
        } catch (e: Throwable) {
        }
    }

// Prefers java.lang.ref.Cleaner where the runtime has it, otherwise falls back to the JNA cleaner.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // forName only probes for the class; on runtimes without java.lang.ref.Cleaner, which
        // arrived in Java 9, it throws ClassNotFoundException and the JNA-based cleaner is used.
        java.lang.Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

/**
 * Takes no arguments and declares no error type, so only a panic or an unexpected status can make
 * it throw; the string buffer is lifted into a Kotlin String.
 */
fun `formatVersion`(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_format_version(_status)
}
    )
    }
    

@Throws(OhdException::class)
fun `generateStorageIdentityKey`(): kotlin.String {
            // The lift runs only after the status check has passed, so a failed call never reaches
            // the string decoder.
            return FfiConverterString.lift(
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_generate_storage_identity_key(_status)
}
    )
    }
    

/**
 * Same shape as formatVersion: no arguments, no declared error, and a string result lifted from
 * the returned buffer.
 */
fun `protocolVersion`(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_protocol_version(_status)
}
    )
    }
    

/**
 * An error status from the native side is thrown as OhdException; for example, a chartSpecJson
 * that the native renderer rejects would surface this way.
 */
@Throws(OhdException::class)
fun `renderChartJsonMock`(`chartSpecJson`: kotlin.String, `dark`: kotlin.Boolean): kotlin.String {
            // Both arguments are lowered inside the lambda, left to right, and the status is
            // passed last, the order the native signature expects.
            return FfiConverterString.lift(
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_render_chart_json_mock(FfiConverterString.lower(`chartSpecJson`), FfiConverterBoolean.lower(`dark`),_status)
}
    )
    }
    

/**
 * Takes only the dark flag, which FfiConverterBoolean lowers; the rendered string is lifted from
 * the returned buffer.
 */
@Throws(OhdException::class)
fun `renderHeartRateShowcaseMock`(`dark`: kotlin.Boolean): kotlin.String {
            // The same OhdException handler as the other render functions, so their errors are
            // handled the same way.
            return FfiConverterString.lift(
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_render_heart_rate_showcase_mock(FfiConverterBoolean.lower(`dark`),_status)
}
    )
    }
    

/**
 * widgetJson is lowered as a string buffer and dark as a Boolean; errors come back as
 * OhdException, as in renderChartJsonMock.
 */
@Throws(OhdException::class)
fun `renderWidgetJsonMock`(`widgetJson`: kotlin.String, `dark`: kotlin.Boolean): kotlin.String {
            // The call and its status check both finish before the lift, so the buffer is decoded
            // only for a successful call.
            return FfiConverterString.lift(
    uniffiRustCallWithError(OhdException) { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_render_widget_json_mock(FfiConverterString.lower(`widgetJson`), FfiConverterBoolean.lower(`dark`),_status)
}
    )
    }
    

/**
 * No arguments and no declared error; like formatVersion and protocolVersion, it returns the
 * library's string as lifted from its buffer.
 */
fun `storageVersion`(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_storage_version(_status)
}
    )
    }
    

/**
 * Verify an emergency-access request against the given trust roots.
 *
 * - `requestJson`: the serialized request.
 * - `trustRootsPem`: PEM roots to validate against.
 * - `nowMs`: the time to verify at, in milliseconds.
 * - `pinHex`: optional hex pin.
 */
fun `verifyEmergencyRequest`(`requestJson`: kotlin.String, `trustRootsPem`: List<kotlin.String>, `nowMs`: kotlin.Long, `pinHex`: kotlin.String?): EmergencyVerifyResult {
            // Declares no error type, unlike the render functions, so it goes through
            // uniffiRustCall and the result is lifted as an EmergencyVerifyResult; the list of PEM
            // roots is lowered as a sequence, and a null pinHex is lowered as an absent optional
            // rather than an empty string.
            return FfiConverterTypeEmergencyVerifyResult.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_ohd_storage_bindings_fn_func_verify_emergency_request(FfiConverterString.lower(`requestJson`), FfiConverterSequenceString.lower(`trustRootsPem`), FfiConverterLong.lower(`nowMs`), FfiConverterOptionalString.lower(`pinHex`),_status)
}
    )
    }
