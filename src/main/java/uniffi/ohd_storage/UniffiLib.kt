/*
 * Declares, for JNA, the native functions that the ohd_storage library exports under the UniFFI
 * calling scheme, and loads that library once for the whole process. Each call takes a native
 * object Pointer where one is needed and passes structured values as serialized RustBuffer.ByValue
 * structs. Most calls end with a UniffiRustCallStatus, which the native side fills in to report
 * success or an error. The clone/free pairs manage native object lifetimes, while the checksum and
 * contract-version getters serve the checks that INSTANCE runs after loading. The rustbuffer and
 * rust_future groups cover buffer allocation and the async polling protocol.
 */
package uniffi.ohd_storage

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// JNA's `Library` interface lets us declare the exported C symbols.
@Suppress("UNUSED_PARAMETER")
internal interface UniffiLib : Library {
    // The lambda expression gets this invoked exactly once (per classloader), and
    // cannot be garbage collected afterwards.
    companion object {
        /**
         * Kotlin's lazy runs this block under a lock on first access, so the library is loaded and
         * checked before any caller can use INSTANCE. If Native.load or either check throws,
         * nothing is cached and the exception reaches the caller, and the next access runs the
         * whole block again. Every wrapper that goes through INSTANCE pays the load cost only on
         * the first successful access.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // JNA builds a proxy for UniffiLib that binds each declared method to the exported
            // symbol of the same name. Renaming a method here, or changing its parameter or return
            // types, breaks the match with the native side. Kotlin Long, Int, Short and Byte map
            // to 64-, 32-, 16- and 8-bit integers, and RustBuffer.ByValue structs are passed by
            // value rather than through a pointer.
            Native.load(
                findLibraryName("ohd_storage"),
                UniffiLib::class.java
            ).also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // The contract version is checked first and the per-function checksums second.
                // Both checks run on the freshly loaded lib inside also, so a failure here keeps a
                // mismatched library from ever becoming the value of INSTANCE.
                uniffiCheckApiChecksums(lib)
            }
        }
        
// Created lazily on first access.
internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }

    }

    /**
     * Each object type has a clone and free pair. clone takes a live object pointer and returns a
     * pointer to the same native object that counts as a separate reference, so two Kotlin holders
     * can release it independently. As with the other calls that take uniffi_out_err, a failure is
     * reported through that status, not through the return value.
     */
    fun uniffi_ohd_storage_bindings_fn_clone_ohdstorage(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * free releases one reference obtained from a constructor or from clone. Each such pointer
     * must reach free exactly once, and ptr must not be used afterwards, because the native object
     * can be gone once its last reference is released.
     */
    fun uniffi_ohd_storage_bindings_fn_free_ohdstorage(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Both text arguments arrive serialized in RustBuffers. On success the returned Pointer is a
     * new native object carrying one reference, which the Kotlin side has to free later. When the
     * status reports an error, the Pointer holds no usable object.
     */
    fun uniffi_ohd_storage_bindings_fn_constructor_ohdstorage_create(`path`: RustBuffer.ByValue,
        `keyHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * open takes the same path and keyHex arguments as create and follows the same ownership and
     * error rules: read uniffi_out_err before using the returned Pointer.
     */
    fun uniffi_ohd_storage_bindings_fn_constructor_ohdstorage_open(`path`: RustBuffer.ByValue,
        `keyHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Instance methods take the object pointer first. Results that are not plain numbers, such as
     * this one, come back as a RustBuffer.ByValue that the caller now owns. The caller must
     * eventually pass it to ffi_ohd_storage_bindings_rustbuffer_free, whether or not its contents
     * are read.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_issue_self_session_token(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_user_ulid(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The instance format_version and protocol_version have free-function counterparts of the same
     * names further down. Those take no object pointer, so they can be called before any storage
     * object exists.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_format_version(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_protocol_version(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_path(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * put_event sends one serialized input and returns a serialized result buffer. put_events and
     * put_event_batch below also take their whole collection as one buffer, so the number of items
     * is encoded inside the buffer rather than passed as a separate argument.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_put_event(`ptr`: Pointer,
        `input`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * atomic is a Boolean lowered the UniFFI way, as a Byte holding 1 for true and 0 for false.
     * The same encoding applies to alsoAutoApproveEventType, suspended, allowInsecureDev and dark,
     * and to the Byte returned by is_running.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_put_events(`ptr`: Pointer,
        `inputs`: RustBuffer.ByValue,
        `atomic`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_put_event_batch(`ptr`: Pointer,
        `events`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * query_events, count_events, count_sources and audit_query each take their filter as one
     * serialized buffer. The two count calls return a raw Long directly, so their results need no
     * deserializing or freeing.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_query_events(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_count_events(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_count_sources(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_audit_query(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * list_channels takes nothing but the object pointer and the status. So do list_pending,
     * get_emergency_config, export_all, list_signers and list_tools.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_channels(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_event_types(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_grants(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_create_grant(`ptr`: Pointer,
        `req`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Calls declared with a Unit return, such as revoke_grant, report their outcome only through
     * uniffi_out_err. Checking the status after the call is the only way to learn whether it
     * failed.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_revoke_grant(`ptr`: Pointer,
        `grantUlid`: RustBuffer.ByValue,
        `reason`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_pending(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_approve_pending(`ptr`: Pointer,
        `pendingUlid`: RustBuffer.ByValue,
        `alsoAutoApproveEventType`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_reject_pending(`ptr`: Pointer,
        `pendingUlid`: RustBuffer.ByValue,
        `reason`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * stateFilter, like every non-numeric argument here, crosses as a serialized buffer. The
     * encoding written on the Kotlin side must therefore match what the native side decodes, byte
     * for byte.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_cases(`ptr`: Pointer,
        `stateFilter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_get_case(`ptr`: Pointer,
        `caseUlid`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_force_close_case(`ptr`: Pointer,
        `caseUlid`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The case identifier and the request are serialized into two separate buffers. The grant that
     * results comes back as one more buffer owned by the caller.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_issue_retrospective_grant(`ptr`: Pointer,
        `caseUlid`: RustBuffer.ByValue,
        `req`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_get_emergency_config(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_set_emergency_config(`ptr`: Pointer,
        `cfg`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_update_grant(`ptr`: Pointer,
        `grantUlid`: RustBuffer.ByValue,
        `update`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_set_grant_suspended(`ptr`: Pointer,
        `grantUlid`: RustBuffer.ByValue,
        `suspended`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * export_all returns its data in one RustBuffer, so the whole result sits in a single
     * contiguous allocation once it reaches Kotlin. The remote object's export below returns a
     * Long instead.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_export_all(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * All four arguments share the type RustBuffer.ByValue, so the compiler cannot catch them
     * being passed in the wrong order. Their order here must match the native symbol's parameter
     * order, and the same holds for register_remote_share and attach_blob.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_register_signer(`ptr`: Pointer,
        `signerKid`: RustBuffer.ByValue,
        `signerLabel`: RustBuffer.ByValue,
        `sigAlg`: RustBuffer.ByValue,
        `publicKeyPem`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_signers(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_revoke_signer(`ptr`: Pointer,
        `signerKid`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_register_remote_share(`ptr`: Pointer,
        `grantUlid`: RustBuffer.ByValue,
        `relayOrigin`: RustBuffer.ByValue,
        `identityKeyHex`: RustBuffer.ByValue,
        `shareLabel`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Unlike the other methods, this one returns a Pointer to a further native object rather than
     * a buffer. The caller owns one reference to that object and releases it through the matching
     * free function, never through rustbuffer_free.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_start_share_responder(`ptr`: Pointer,
        `grantUlid`: RustBuffer.ByValue,
        `share`: RustBuffer.ByValue,
        `relayTunnelUrl`: RustBuffer.ByValue,
        `identityKeyHex`: RustBuffer.ByValue,
        `allowInsecureDev`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_list_tools(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The tool name and its JSON input both cross as serialized text buffers. Nothing on this side
     * parses the JSON, so malformed input can only show up as an error status or in the returned
     * buffer.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_execute_tool(`ptr`: Pointer,
        `name`: RustBuffer.ByValue,
        `inputJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The whole blob in data crosses in a single buffer alongside the three text arguments, so its
     * full size has to be serialized before the call is made.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_attach_blob(`ptr`: Pointer,
        `eventUlid`: RustBuffer.ByValue,
        `filename`: RustBuffer.ByValue,
        `mimeType`: RustBuffer.ByValue,
        `data`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * cutoffMs is passed as a plain 64-bit integer, and the returned Long is a raw number from the
     * native side. Neither end of this call involves a buffer that needs freeing.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_soft_delete_events_before(`ptr`: Pointer,
        `cutoffMs`: Long,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * fromMs and toMs are plain Longs while eventTypes is serialized. Compare delete_events on the
     * remote object, whose bounds are serialized buffers instead.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_hard_delete_events_in_range(`ptr`: Pointer,
        `fromMs`: Long,
        `toMs`: Long,
        `eventTypes`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * dark is the Byte-encoded Boolean, and the rendered result comes back as an owned buffer. The
     * three _mock free functions below take the same inputs as the three render methods, minus the
     * object pointer.
     */
    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_render_chart_json(`ptr`: Pointer,
        `chartSpecJson`: RustBuffer.ByValue,
        `dark`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_render_widget_json(`ptr`: Pointer,
        `widgetJson`: RustBuffer.ByValue,
        `dark`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_ohdstorage_render_heart_rate_showcase(`ptr`: Pointer,
        `dark`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The share responder handle has its own clone and free pair, which follows the same reference
     * rules as the pair for the storage object.
     */
    fun uniffi_ohd_storage_bindings_fn_clone_shareresponderhandle(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_ohd_storage_bindings_fn_free_shareresponderhandle(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * The Byte result is a lowered Boolean. Treat any non-zero value as true, and read the status
     * first, because the value is meaningless when the call failed.
     */
    fun uniffi_ohd_storage_bindings_fn_method_shareresponderhandle_is_running(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Byte

    /**
     * stop returns nothing, so any failure to stop shows only in uniffi_out_err.
     */
    fun uniffi_ohd_storage_bindings_fn_method_shareresponderhandle_stop(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    fun uniffi_ohd_storage_bindings_fn_clone_remoteohdstorage(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    fun uniffi_ohd_storage_bindings_fn_free_remoteohdstorage(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * connect is the only constructor for the remote object. baseUrl and bearerToken are
     * serialized, and, as with create, the returned Pointer is owned by the caller and usable only
     * when the status reports success.
     */
    fun uniffi_ohd_storage_bindings_fn_constructor_remoteohdstorage_connect(`baseUrl`: RustBuffer.ByValue,
        `bearerToken`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Pointer

    /**
     * Most of the remote object's methods share a name and an FFI argument shape with a method of
     * the local object: query_events, put_event, put_events, the counts, audit_query,
     * list_event_types, the grant, pending and case calls, protocol_version, list_tools and
     * execute_tool.
     */
    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_query_events(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_put_event(`ptr`: Pointer,
        `input`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_put_events(`ptr`: Pointer,
        `inputs`: RustBuffer.ByValue,
        `atomic`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_count_events(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_count_sources(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_audit_query(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_event_types(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_whoami(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_grants(`ptr`: Pointer,
        `filter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_create_grant(`ptr`: Pointer,
        `req`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_pending(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_cases(`ptr`: Pointer,
        `stateFilter`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_get_case(`ptr`: Pointer,
        `caseUlid`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_protocol_version(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * export on the remote object returns a raw Long rather than a buffer, unlike export_all on
     * the local object.
     */
    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_export(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    /**
     * set_bearer_token takes a token for an already connected object and returns nothing. A
     * failure shows only in the status.
     */
    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_set_bearer_token(`ptr`: Pointer,
        `token`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Unit

    /**
     * Here the two bounds arrive as serialized buffers rather than plain Longs, so the Kotlin side
     * must serialize them before the call. All three arguments are buffers and must be passed in
     * this order.
     */
    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_delete_events(`ptr`: Pointer,
        `fromMs`: RustBuffer.ByValue,
        `toMs`: RustBuffer.ByValue,
        `eventTypes`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): Long

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_list_tools(`ptr`: Pointer,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_method_remoteohdstorage_execute_tool(`ptr`: Pointer,
        `name`: RustBuffer.ByValue,
        `inputJson`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Free functions take no object pointer, only their arguments and the status. storage_version,
     * protocol_version and format_version return their text serialized in an owned buffer.
     */
    fun uniffi_ohd_storage_bindings_fn_func_storage_version(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_func_protocol_version(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_func_format_version(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_func_generate_storage_identity_key(
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * The caller chooses the time value nowMs, which is passed straight through as a plain Long.
     * The three text arguments are serialized buffers in the order requestJson, trustRootsPem,
     * pinHex, and all share one type, so their order cannot be checked by the compiler.
     */
    fun uniffi_ohd_storage_bindings_fn_func_verify_emergency_request(
        `requestJson`: RustBuffer.ByValue,
        `trustRootsPem`: RustBuffer.ByValue,
        `nowMs`: Long,
        `pinHex`: RustBuffer.ByValue,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * These _mock variants need no storage object, so they can render before anything has been
     * created or opened.
     */
    fun uniffi_ohd_storage_bindings_fn_func_render_chart_json_mock(
        `chartSpecJson`: RustBuffer.ByValue,
        `dark`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_func_render_widget_json_mock(
        `widgetJson`: RustBuffer.ByValue,
        `dark`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    fun uniffi_ohd_storage_bindings_fn_func_render_heart_rate_showcase_mock(
        `dark`: Byte,
        uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue

    /**
     * Returns a plain Int and takes no status argument, so it cannot signal an error. Besides this
     * call, the Short checksum getters and the rust_future poll, cancel and free functions are the
     * only declarations here without uniffi_out_err.
     */
    fun ffi_ohd_storage_bindings_uniffi_contract_version(
    ): Int

    /**
     * Each checksum getter returns a 16-bit value for one exported function, constructor or
     * method. There is one getter for every such call declared above and none for the clone and
     * free pairs. Each getter's name repeats the call's name with checksum in place of fn.
     */
    fun uniffi_ohd_storage_bindings_checksum_func_storage_version(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_protocol_version(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_format_version(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_generate_storage_identity_key(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_verify_emergency_request(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_render_chart_json_mock(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_render_widget_json_mock(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_func_render_heart_rate_showcase_mock(
    ): Short

    /**
     * The constructor getters follow the same naming, with constructor in place of func. For
     * example, fn_constructor_ohdstorage_create pairs with checksum_constructor_ohdstorage_create.
     */
    fun uniffi_ohd_storage_bindings_checksum_constructor_ohdstorage_create(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_constructor_ohdstorage_open(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_issue_self_session_token(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_user_ulid(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_format_version(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_protocol_version(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_path(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_put_event(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_put_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_put_event_batch(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_query_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_count_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_count_sources(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_audit_query(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_channels(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_event_types(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_grants(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_create_grant(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_revoke_grant(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_pending(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_approve_pending(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_reject_pending(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_cases(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_get_case(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_force_close_case(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_issue_retrospective_grant(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_get_emergency_config(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_set_emergency_config(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_update_grant(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_set_grant_suspended(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_export_all(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_register_signer(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_signers(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_revoke_signer(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_register_remote_share(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_start_share_responder(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_list_tools(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_execute_tool(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_attach_blob(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_soft_delete_events_before(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_hard_delete_events_in_range(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_render_chart_json(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_render_widget_json(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_ohdstorage_render_heart_rate_showcase(
    ): Short

    /**
     * The handle's two methods, then the remote object's constructor and methods, each have a
     * getter here, listed in the same order as their call declarations above.
     */
    fun uniffi_ohd_storage_bindings_checksum_method_shareresponderhandle_is_running(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_shareresponderhandle_stop(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_constructor_remoteohdstorage_connect(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_query_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_put_event(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_put_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_count_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_count_sources(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_audit_query(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_event_types(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_whoami(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_grants(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_create_grant(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_pending(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_cases(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_get_case(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_protocol_version(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_export(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_set_bearer_token(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_delete_events(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_list_tools(
    ): Short

    fun uniffi_ohd_storage_bindings_checksum_method_remoteohdstorage_execute_tool(
    ): Short

    /**
     * Allocates a native-owned buffer with room for size bytes. Like every RustBuffer the native
     * side hands out, the result must go back through rustbuffer_free exactly once.
     */
    fun ffi_ohd_storage_bindings_rustbuffer_alloc(`size`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Builds a native-owned RustBuffer from ForeignBytes that describe memory on the Kotlin side,
     * so JVM-held data can be handed over as a buffer the native side owns.
     */
    fun ffi_ohd_storage_bindings_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Releases a buffer that the native side allocated. The buffer must not be freed twice or read
     * after this call.
     */
    fun ffi_ohd_storage_bindings_rustbuffer_free(`buf`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

    /**
     * Returns a buffer with room for additional more bytes. The result replaces buf, whose
     * allocation may have moved, so afterwards only the returned RustBuffer may be used or freed.
     */
    fun ffi_ohd_storage_bindings_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    /**
     * Each result type has four future calls: poll, cancel, free and complete. poll registers
     * callback with callbackData, and the native side invokes it when the future may make
     * progress. The caller polls again until the callback reports ready, then calls complete once
     * to take the result and status, and finally calls free exactly once. cancel asks the future
     * to stop, and free is still needed after it.
     */
    fun ffi_ohd_storage_bindings_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    /**
     * cancel neither returns the result nor releases the handle, so free still has to follow it
     * for the same handle.
     */
    fun ffi_ohd_storage_bindings_rust_future_cancel_u8(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_u8(`handle`: Long,
    ): Unit

    /**
     * complete returns the value in the Kotlin type matching the suffix. Unsigned and signed
     * suffixes share one Kotlin type, so an unsigned value above the signed range reads as
     * negative until it is reinterpreted. For example, a u8 of 200 arrives as the Byte -56.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_u8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    fun ffi_ohd_storage_bindings_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_i8(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_i8(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_complete_i8(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Byte

    fun ffi_ohd_storage_bindings_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_u16(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_u16(`handle`: Long,
    ): Unit

    /**
     * The same wrap applies at 16 bits: a u16 of 40000 arrives as the Short -25536, because 40000
     * minus 65536 is -25536.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_u16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    fun ffi_ohd_storage_bindings_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_i16(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_i16(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_complete_i16(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Short

    fun ffi_ohd_storage_bindings_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_u32(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_u32(`handle`: Long,
    ): Unit

    /**
     * At 32 bits, a u32 of 3000000000 arrives as the Int -1294967296, because 3000000000 minus
     * 4294967296 is -1294967296.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_u32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    fun ffi_ohd_storage_bindings_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_i32(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_i32(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_complete_i32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Int

    fun ffi_ohd_storage_bindings_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_u64(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_u64(`handle`: Long,
    ): Unit

    /**
     * A u64 result uses the full Long, so any value from 2^63 upward reads as negative on the
     * Kotlin side.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_u64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    fun ffi_ohd_storage_bindings_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_i64(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_i64(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_complete_i64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Long

    fun ffi_ohd_storage_bindings_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_f32(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_f32(`handle`: Long,
    ): Unit

    /**
     * The f32 and f64 variants return Float and Double directly, with no sign reinterpretation
     * needed.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_f32(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Float

    fun ffi_ohd_storage_bindings_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_f64(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_f64(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_complete_f64(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Double

    fun ffi_ohd_storage_bindings_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_pointer(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_pointer(`handle`: Long,
    ): Unit

    /**
     * The pointer variant hands back a native object pointer. The caller then owns one reference
     * to that object, under the same clone and free rules as a constructor result.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_pointer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Pointer

    fun ffi_ohd_storage_bindings_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit

    /**
     * The rust_buffer variant returns a buffer that the caller owns and must pass to
     * rustbuffer_free once it has been read.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_rust_buffer(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): RustBuffer.ByValue

    fun ffi_ohd_storage_bindings_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long, 
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_cancel_void(`handle`: Long,
    ): Unit

    fun ffi_ohd_storage_bindings_rust_future_free_void(`handle`: Long,
    ): Unit

    /**
     * The void variant returns nothing, so calling complete is the only way to learn from
     * uniffi_out_err whether the future failed.
     */
    fun ffi_ohd_storage_bindings_rust_future_complete_void(`handle`: Long,
    uniffi_out_err: UniffiRustCallStatus, 
    ): Unit

}
