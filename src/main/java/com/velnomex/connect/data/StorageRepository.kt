package com.velnomex.connect.data

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import com.velnomex.connect.ui.screens._shared.StorageOption
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import uniffi.ohd_storage.OhdStorage
import uniffi.ohd_storage.RemoteOhdStorage
import uniffi.ohd_storage.RemoteShareDto
import uniffi.ohd_storage.ShareResponderHandle
import uniffi.ohd_storage.generateStorageIdentityKey

/**
 * Kotlin-friendly facade over the active [StorageBackend]. The backend is one of:
 *
 *  * [LocalStorageBackend] wrapping a UniFFI [OhdStorage] handle to the on-device file
 *    at `<filesDir>/data.db` (the `OnDevice` storage option).
 *  * [RemoteStorageBackend] wrapping a UniFFI [RemoteOhdStorage] connected to the
 *    storage URL stored for the selected remote option.
 *
 * If the persisted [StorageOption] is anything other than `OnDevice` AND both a
 * storage URL and a session token are stored, the repository uses the remote
 * backend. Otherwise it opens the on-device file.
 */
object StorageRepository {
    private var appContext: Context? = null
    private var activeBackend: StorageBackend? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Returns the currently-active storage backend. Throws if the storage
     * has not been opened yet. Convenience for callers that want to invoke
     * a backend method that returns `Result` themselves.
     */
    internal fun requireBackend(): StorageBackend =
        activeBackend
            ?: throw IllegalStateException(
                "Storage not opened — finish the Setup screen first.",
            )

    /**
     * Runs [block] against the active backend and hands any failure —
     * including a missing backend, since [requireBackend] throws — to
     * [SessionState.reportFailure].
     */
    private inline fun <T> withBackend(block: (StorageBackend) -> Result<T>): Result<T> {
        // The missing-backend exception is caught and turned into a failure so it gets reported
        // like any other. An exception thrown inside block itself is not caught here and
        // propagates unreported.
        val backend = runCatching { requireBackend() }
        val result =
            backend.fold(
                onSuccess = { block(it) },
                onFailure = { Result.failure(it) },
            )
        // Every failure passing through here, whether a missing backend or a backend error,
        // reaches SessionState before it is returned.
        result.exceptionOrNull()?.let { SessionState.reportFailure(it) }
        return result
    }

    /** Path to the on-device storage file, `<filesDir>/data.db`. Local-mode only. */
    fun storageFile(): File {
        // Throws until init() has run, so isInitialised() and the local open paths throw as well.
        val ctx = appContext ?: throw IllegalArgumentException("StorageRepository.init() not called")
        return File(ctx.filesDir, "data.db")
    }

    fun isInitialised(): Boolean = storageFile().exists()

    fun isOpen(): Boolean = activeBackend != null

    /**
     * Returns the storage mode that the persisted settings say should
     * be in effect. Distinct from `activeBackend is RemoteStorageBackend`
     * because the open path falls back to OnDevice if the persisted mode
     * is remote but no URL or session token is stored.
     */
    fun activeMode(): StorageOption {
        val ctx = appContext ?: return StorageOption.OnDevice
        val name = com.velnomex.connect.data.Auth.loadStorageOption(ctx, StorageOption.OnDevice.name)
        // A stored name that matches no StorageOption entry, for example one removed from the
        // enum, falls back to OnDevice.
        return StorageOption.entries.firstOrNull { it.name == name } ?: StorageOption.OnDevice
    }

    /**
     * Picks the right backend for the current auth state. Returns:
     *  - [RemoteStorageBackend] when a remote mode is selected AND both a
     *    storage URL and a session token are stored;
     *  - [LocalStorageBackend] over [localHandle] otherwise.
     */
    private fun selectBackend(localHandle: OhdStorage?): StorageBackend {
        val ctx = appContext ?: throw IllegalArgumentException("StorageRepository.init() not called")
        val mode = activeMode()
        if (mode != StorageOption.OnDevice) {
            val url = com.velnomex.connect.data.Auth.loadStorageUrl(ctx, mode.name)
            val token = com.velnomex.connect.data.Auth.getSelfSessionToken(ctx)
            // These conditions must stay identical to isRemoteMode(). openOrCreate, open and
            // switchTo call this with a null localHandle whenever isRemoteMode() is true, and
            // would throw below if this branch disagreed. A blank URL counts as missing, but a
            // whitespace-only token does not.
            if (!url.isNullOrBlank() && !token.isNullOrEmpty()) {
                // The remote branch ignores localHandle entirely.
                val remote = RemoteOhdStorage.connect(url, token)
                return RemoteStorageBackend(ctx, remote)
            }
            // Fall through to OnDevice — no URL / token to use the remote backend with.
        }
        if (localHandle == null) {
            throw IllegalArgumentException(
                "Local backend selected but no local storage handle was opened.",
            )
        }
        return LocalStorageBackend(localHandle)
    }

    /**
     * Mirrors the remote check in selectBackend. A remote option without both a URL and a token
     * reports false, so callers open the local file.
     */
    fun isRemoteMode(): Boolean {
        val ctx = appContext ?: return false
        val mode = activeMode()
        if (mode == StorageOption.OnDevice) return false
        val url = com.velnomex.connect.data.Auth.loadStorageUrl(ctx, mode.name)
        val token = com.velnomex.connect.data.Auth.getSelfSessionToken(ctx)
        return !url.isNullOrBlank() && !token.isNullOrEmpty()
    }

    /**
     * Create the on-device storage file and make it the active backend.
     * In remote mode the remote backend is selected instead.
     */
    fun openOrCreate(keyHex: String): Result<Unit> =
        runCatching {
            val backend =
                if (isRemoteMode()) {
                    selectBackend(localHandle = null)
                } else {
                    val path = storageFile().absolutePath
                    val handle = OhdStorage.create(path, keyHex)
                    selectBackend(handle)
                }
            // activeBackend is replaced only after the new backend was built. If create or connect
            // throws, the previous backend stays active and nothing is recorded.
            activeBackend = backend
            Auth.recordStorageOpened(
                appContext ?: throw IllegalArgumentException("Required value was null."),
            )
        }

    /** Open an existing on-device storage file (or the remote backend in remote mode). */
    fun open(keyHex: String): Result<Unit> =
        runCatching {
            val backend =
                if (isRemoteMode()) {
                    selectBackend(localHandle = null)
                } else {
                    val path = storageFile().absolutePath
                    val handle = OhdStorage.open(path, keyHex)
                    selectBackend(handle)
                }
            // Same ordering as openOrCreate: on failure the previous backend stays active.
            activeBackend = backend
            Auth.recordStorageOpened(
                appContext ?: throw IllegalArgumentException("Required value was null."),
            )
        }

    fun issueSelfSessionToken(): Result<String> =
        runCatching {
            // The token is stored only after the backend issued it. A backend failure leaves the
            // stored token unchanged.
            val token = requireBackend().issueSelfSessionToken().getOrThrow()
            Auth.saveSelfSessionToken(appContext ?: throw IllegalArgumentException("Required value was null."), token)
            token
        }

    /**
     * Composite identity for the Settings card. Reads the stored token from
     * Auth + live values off the backend; backend-derived fields read
     * `(storage not opened)` when no backend is open.
     */
    fun identity(): Identity {
        val ctx = appContext ?: throw IllegalArgumentException("Required value was null.")
        val token = Auth.getSelfSessionToken(ctx)
        val b = activeBackend
        val remote = isRemoteMode()
        val storagePath =
            if (remote) {
                // Remote mode shows the stored URL in place of a file path. The fallback text
                // covers a URL that disappeared after isRemoteMode() read it.
                Auth.loadStorageUrl(ctx, activeMode().name) ?: "(remote storage)"
            } else {
                storageFile().absolutePath
            }
        val userUlid = b?.userUlidOrNull() ?: "(storage not opened)"
        // Shows the first 10 and last 4 characters. A 40-character token renders as 10 characters,
        // "…", then 4.
        val tokenTruncated = token?.let { "${it.take(10)}…${it.takeLast(4)}" }
        val formatVersion = b?.formatVersionOrNull() ?: "(storage not opened)"
        val protocolVersion = b?.protocolVersionOrNull() ?: "(storage not opened)"
        return Identity(
            storagePath = storagePath,
            userUlid = userUlid,
            tokenTruncated = tokenTruncated,
            formatVersion = formatVersion,
            protocolVersion = protocolVersion,
        )
    }

    /**
     * Sign out from the active remote storage and switch back to on-device
     * mode. The remote sign-out is best-effort, then the session token is
     * cleared, the OnDevice selection persisted, `data.db` opened (or
     * created), and the session state cleared.
     */
    fun signOutToLocal(keyHex: String): Result<Unit> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("StorageRepository.init() not called")

            // 1. Best-effort remote sign-out; failures are ignored.
            val mode = activeMode()
            // Runs before the token is cleared and the option flipped, while activeMode() still
            // names the remote option whose URL is looked up.
            if (mode != StorageOption.OnDevice) {
                val url = Auth.loadStorageUrl(ctx, mode.name)
                if (url != null) {
                    runCatching { OidcManager.signOut(ctx, url) }
                }
            }

            // 2. Clear the stored token + flip persisted selection.
            Auth.clearSelfSessionToken(ctx)
            // Persisting OnDevice before opening the file makes activeMode() and isRemoteMode()
            // agree with the local backend about to be installed.
            Auth.saveStorageOption(ctx, StorageOption.OnDevice.name)

            // 3. Open or create the local file.
            openLocalBackend(ctx, keyHex)

            // 4. Reset the session state.
            SessionState.clear()
        }

    /**
     * Switch to a different storage option. Persists the choice, then
     * connects the remote backend if a storage URL and session token are
     * stored for it; otherwise opens (or creates) `<filesDir>/data.db`.
     */
    fun switchTo(option: StorageOption, keyHex: String): Result<Unit> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("StorageRepository.init() not called")
            // Must precede isRemoteMode(), which reads the persisted option rather than the option
            // parameter.
            Auth.saveStorageOption(ctx, option.name)

            // A remote option without a stored URL and token falls through to the local file, as
            // selectBackend does.
            if (isRemoteMode()) {
                // Remote backend — no local file to open.
                activeBackend = selectBackend(localHandle = null)
                Auth.recordStorageOpened(ctx)
            } else {
                openLocalBackend(ctx, keyHex)
            }

            SessionState.clear()
        }

    /** Open or create the on-device storage file + set activeBackend. Helper for
     *  switchTo() and signOutToLocal(). */
    private fun openLocalBackend(ctx: Context, keyHex: String) {
        val path = storageFile().absolutePath
        val handle =
            if (storageFile().exists()) {
                OhdStorage.open(path, keyHex)
            } else {
                OhdStorage.create(path, keyHex)
            }
        // Unlike open()/openOrCreate(), this never consults the persisted mode; the callers have
        // already settled on local.
        activeBackend = LocalStorageBackend(handle)
        Auth.recordStorageOpened(ctx)
    }

    // ------------------------------------------------------------------
    // Event accessors — thin wrappers around the active backend.
    // ------------------------------------------------------------------

    /**
     * Write one event through the active backend. Fires the on-device
     * [TriggerEngine] afterwards on success so push triggers evaluate
     * against the latest event.
     */
    fun putEvent(input: EventInput): Result<PutEventOutcome> =
        withBackend { it.putEvent(input) }
            .also { if (it.isSuccess) firePushTriggers() }

    /**
     * Fire-and-forget push-trigger evaluation on a daemon thread; failures
     * are ignored.
     */
    private fun firePushTriggers() {
        val ctx = appContext ?: return
        // The daemon thread keeps a pending evaluation from holding the process open. Its failures
        // are swallowed and never reach putEvent's result.
        thread(isDaemon = true, name = "ohd-trigger-push") {
            runCatching { TriggerEngine.evaluate(ctx) }
        }
    }

    /** Write several events through the active backend. */
    fun putEvents(
        inputs: List<EventInput>,
        atomic: Boolean = false,
    ): Result<List<PutEventOutcome>> =
        withBackend { it.putEvents(inputs, atomic) }

    /** Write a list of events in a single backend batch call. */
    fun putEventBatch(inputs: List<EventInput>): Result<List<PutEventOutcome>> =
        withBackend { it.putEventBatch(inputs) }

    fun queryEvents(filter: EventFilter): Result<List<OhdEvent>> =
        withBackend { it.queryEvents(filter) }

    fun countEvents(filter: EventFilter): Result<Long> =
        withBackend { it.countEvents(filter) }

    /** Number of distinct source labels matching [filter]. */
    fun countSources(filter: EventFilter): Result<Long> =
        withBackend { it.countSources(filter) }

    /** Distinct `event_type`s + per-type counts matching [filter]. */
    fun listEventTypes(filter: EventFilter): Result<List<EventTypeCount>> =
        withBackend { it.listEventTypes(filter) }

    /**
     * Discover the set of `(event_type, channel_path)` pairs present in
     * storage. Runs on [Dispatchers.IO] regardless of caller.
     */
    suspend fun listChannels(): Result<List<ChannelInfo>> =
        withContext(Dispatchers.IO) {
            // The backend call is blocking, so it is moved to IO and failures still pass through
            // withBackend.
            withBackend { it.listChannels() }
        }

    /** Soft-delete events before [cutoffMs]. */
    fun softDeleteEventsBefore(cutoffMs: Long): Result<Long> =
        withBackend { it.softDeleteEventsBefore(cutoffMs) }

    // ------------------------------------------------------------------
    // Export / import — line-delimited JSON.
    //
    // Format: one JSON object per line.
    //   - Every event line carries an event:
    //       {"event": {"ulid": "...", "timestamp_ms": ..., "event_type": "...", ...}}
    //   - The export ends with a metadata line:
    //       {"meta": {"count": <n>, "exported_at_ms": <ms>}}
    // ------------------------------------------------------------------

    /**
     * Stream every event from the active backend as line-delimited JSON
     * into [out]. Returns the number of events written. `progress` is
     * invoked with the running count after each page.
     *
     * Pages in chunks of 2000 rows; the loop ends on an empty or short page.
     */
    fun exportAllEventsAsJsonl(
        out: OutputStream,
        progress: ((Long) -> Unit)? = null,
    ): Result<Long> =
        runCatching {
            val writer = BufferedWriter(OutputStreamWriter(out, Charsets.UTF_8))
            var written = 0L
            var toMs: Long? = null
            val pageLimit = 2_000L
            while (true) {
                // Superseded and every visibility are included so the export holds every row the
                // backend returns, not just what the UI shows. toMs starts null, so the first page
                // is unbounded above.
                val page =
                    queryEvents(
                        EventFilter(
                            toMs = toMs,
                            limit = pageLimit,
                            includeSuperseded = true,
                            visibility = com.velnomex.connect.data.EventVisibility.All,
                        ),
                    ).getOrThrow()
                if (page.isEmpty()) break
                for (ev in page) {
                    writer.write(eventToJsonl(ev))
                    writer.write("\n")
                }
                written += page.size.toLong()
                progress?.invoke(written)
                // A page shorter than pageLimit means nothing older remains, so no further query
                // is made. With 4,500 events the pages hold 2,000, 2,000 and 500 and the loop
                // stops after the third. With exactly 4,000 a fourth query comes back empty and
                // the check above ends the loop.
                if (page.size < pageLimit) break
                // The page can end inside a group of events of one timestamp, so the rest of that
                // group is read whole; the next page ends 1 ms before it.
                val last = page.last().timestampMs
                val onPage = page.mapTo(HashSet()) { it.ulid }
                val rest = queryEvents(
                    EventFilter(fromMs = last, toMs = last, includeSuperseded = true, visibility = com.velnomex.connect.data.EventVisibility.All),
                ).getOrThrow().filter { it.ulid !in onPage }
                for (ev in rest) {
                    writer.write(eventToJsonl(ev))
                    writer.write("\n")
                }
                written += rest.size.toLong()
                toMs = last - 1
            }
            // Trailing meta line with the event count.
            writer.write(
                "{\"meta\":{\"count\":$written,\"exported_at_ms\":${System.currentTimeMillis()}}}\n",
            )
            writer.flush()
            written
        }

    /**
     * Read a line-delimited JSON export from [input] and write every
     * recognised event to the active backend.
     *
     * The contract:
     *  - lines parsing as `{"meta": ...}` or without an `event` are skipped;
     *  - lines parsing as `{"event": {...}}` are written via `putEvents`;
     *  - lines that fail JSON-parse or lack required fields are counted as
     *    [ImportResult.failed] with the line number recorded in
     *    [ImportResult.errors].
     *
     * Writes are batched at 200 events per `putEvents` call (atomic=false).
     */
    fun importEventsFromJsonl(
        input: InputStream,
        progress: ((Long) -> Unit)? = null,
    ): Result<ImportResult> =
        runCatching {
            val reader = BufferedReader(InputStreamReader(input, Charsets.UTF_8))
            val batchSize = 200
            var written = 0L
            var skipped = 0L
            var failed = 0L
            val errors = mutableListOf<String>()
            val batch = ArrayList<EventInput>(batchSize)
            var lineNo = 0

            fun flush() {
                if (batch.isEmpty()) return
                // batch.toList() hands the backend a snapshot, because batch.clear() below empties
                // the same ArrayList right after this call.
                val outcomes = putEvents(batch.toList(), atomic = false)
                outcomes.onSuccess { list ->
                    for (o in list) {
                        when (o) {
                            is PutEventOutcome.Committed -> written++
                            is PutEventOutcome.Pending -> written++
                            is PutEventOutcome.Error -> {
                                failed++
                                errors += "${o.code}: ${o.message}"
                            }
                        }
                    }
                }
                // A failed call counts every event in the batch as failed, since none of them has
                // a per-event outcome. With the 200-event batch size, one failed call adds 200 to
                // failed.
                outcomes.onFailure { e ->
                    failed += batch.size
                    errors += "putEvents batch failed: ${e.message ?: "(null)"}"
                }
                batch.clear()
                // Progress reports events written so far, not lines read. Skipped and failed lines
                // never move it.
                progress?.invoke(written)
            }

            while (true) {
                val raw = reader.readLine() ?: break
                // lineNo is bumped before blank lines are skipped, so the numbers in errors match
                // physical lines in the file, blank ones included.
                lineNo++
                val line = raw.trim()
                if (line.isEmpty()) continue
                val parsed =
                    try {
                        JSONObject(line)
                    } catch (e: Exception) {
                        failed++
                        errors += "line $lineNo: not valid JSON — ${e.message}"
                        continue
                    }
                // A line carrying both meta and event is treated as an event; only meta-only lines
                // count as skipped here.
                if (parsed.has("meta") && !parsed.has("event")) {
                    skipped++
                    continue
                }
                val evObj = parsed.optJSONObject("event")
                if (evObj == null) {
                    skipped++
                    continue
                }
                val input = jsonlToEventInput(evObj)
                if (input == null) {
                    failed++
                    errors += "line $lineNo: missing required fields (event_type / timestamp_ms)"
                    continue
                }
                batch += input
                // Batches are flushed at 200. For 450 importable events, putEvents runs at 200 and
                // 400, and the flush() after the loop writes the last 50.
                if (batch.size >= batchSize) flush()
            }
            flush()
            ImportResult(
                written = written,
                skipped = skipped,
                failed = failed,
                errors = errors.take(20),
            )
        }

    /**
     * Reconstruct an [EventInput] from a JSONL event object. Returns null
     * if the required fields (`event_type` + a non-negative `timestamp_ms`)
     * are missing.
     */
    private fun jsonlToEventInput(o: JSONObject): EventInput? {
        // A missing timestamp_ms reads as the -1 default and is rejected. Zero is a valid
        // timestamp and is kept.
        val timestampMs = o.optLong("timestamp_ms", -1L).takeIf { it >= 0L } ?: return null
        val eventType = o.optString("event_type", "").takeIf { it.isNotEmpty() } ?: return null
        val channels = mutableListOf<EventChannelInput>()
        val arr = o.optJSONArray("channels")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Channel entries that are not objects, lack a path, or have an unrecognised type
                // are dropped silently. They do not make the event fail and are not counted in
                // ImportResult.
                val cv = arr.optJSONObject(i) ?: continue
                val path = cv.optString("path", "").takeIf { it.isNotEmpty() } ?: continue
                val scalar =
                    when (cv.optString("type")) {
                        "real" -> OhdScalar.Real(cv.optDouble("value", 0.0))
                        "int" -> OhdScalar.Int(cv.optLong("value", 0L))
                        "bool" -> OhdScalar.Bool(cv.optBoolean("value", false))
                        "text" -> OhdScalar.Text(cv.optString("value", ""))
                        "enum" -> OhdScalar.EnumOrdinal(cv.optInt("value", 0))
                        else -> continue
                    }
                channels += EventChannelInput(path, scalar)
            }
        }
        return EventInput(
            timestampMs = timestampMs,
            durationMs = if (o.has("duration_ms")) o.optLong("duration_ms") else null,
            eventType = eventType,
            channels = channels,
            source = o.optString("source").takeIf { it.isNotEmpty() } ?: "import:jsonl",
            sourceId = o.optString("source_id").takeIf { it.isNotEmpty() },
            notes = o.optString("notes").takeIf { it.isNotEmpty() },
            topLevel = o.optBoolean("top_level", true),
            payloadJson = o.optString("payload_json").takeIf { it.isNotEmpty() },
            correlationId = o.optString("correlation_id").takeIf { it.isNotEmpty() },
        )
    }

    /** Encode an [OhdEvent] as a one-line `{"event": {...}}` JSON envelope. */
    private fun eventToJsonl(ev: OhdEvent): String {
        val obj = JSONObject()
        // The ulid is written out, but jsonlToEventInput never reads it back.
        obj.put("ulid", ev.ulid)
        obj.put("event_type", ev.eventType)
        obj.put("timestamp_ms", ev.timestampMs)
        if (ev.durationMs != null) obj.put("duration_ms", ev.durationMs)
        if (ev.source != null) obj.put("source", ev.source)
        if (ev.notes != null) obj.put("notes", ev.notes)
        obj.put("top_level", ev.topLevel)
        if (ev.payloadJson != null) obj.put("payload_json", ev.payloadJson)
        if (ev.correlationId != null) obj.put("correlation_id", ev.correlationId)
        val channelsArr = JSONArray()
        for (c in ev.channels) {
            val cv = JSONObject()
            cv.put("path", c.path)
            // The type tags written here must match the ones jsonlToEventInput accepts, or those
            // channels are dropped on import.
            when (val s = c.scalar) {
                is OhdScalar.Real -> {
                    cv.put("type", "real")
                    cv.put("value", s.v)
                }
                is OhdScalar.Int -> {
                    cv.put("type", "int")
                    cv.put("value", s.v)
                }
                is OhdScalar.Bool -> {
                    cv.put("type", "bool")
                    cv.put("value", s.v)
                }
                is OhdScalar.Text -> {
                    cv.put("type", "text")
                    cv.put("value", s.v)
                }
                is OhdScalar.EnumOrdinal -> {
                    cv.put("type", "enum")
                    cv.put("value", s.ordinal)
                }
            }
            channelsArr.put(cv)
        }
        obj.put("channels", channelsArr)
        return JSONObject().put("event", obj).toString()
    }

    /** [exportAllEventsAsJsonl] into the document at [uri]; [written] follows the running count. */
    fun jsonlExport(ctx: Context, uri: Uri, written: MutableLongState): Result<Long> =
        runCatching { ctx.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("Can't open $uri") }
            .mapCatching { out -> out.use { exportAllEventsAsJsonl(it) { n -> written.longValue = n }.getOrThrow() } }

    /** [importEventsFromJsonl] from the document at [uri]; [written] follows the running count. */
    fun importEvents(ctx: Context, uri: Uri, written: MutableLongState): Result<ImportResult> =
        runCatching { ctx.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Can't open $uri") }
            .mapCatching { input -> input.use { importEventsFromJsonl(it) { n -> written.longValue = n }.getOrThrow() } }

    /** [importEventsFromCsv] from the document at [uri]; [written] follows the running count. */
    fun importCsv(ctx: Context, uri: Uri, written: MutableLongState): Result<ImportResult> =
        runCatching { ctx.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Can't open $uri") }
            .mapCatching { input -> input.use { importEventsFromCsv(it) { n -> written.longValue = n }.getOrThrow() } }

    /** [importSamsungEcgFromCsv] from the document at [uri]; [written] becomes 1 once the recording is stored. */
    fun importSamsungEcg(ctx: Context, uri: Uri, written: MutableLongState): Result<ImportResult> =
        runCatching { ctx.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Can't open $uri") }
            .mapCatching { input -> input.use { importSamsungEcgFromCsv(it).getOrThrow() } }
            .onSuccess { written.longValue = it.written }

    /**
     * Read readings from a CSV file: a header row naming the `time`, `type` and `value` columns (in
     * any order, other columns ignored), then one reading per row. `time` is epoch milliseconds or
     * ISO-8601 (`2024-05-01T08:30:00Z`, or local time as `2024-05-01 08:30`), `value` a number stored
     * in the event's `value` channel. A row that can't be read is counted as failed with its line
     * number; the others are written through `putEvents`.
     */
    fun importEventsFromCsv(
        input: InputStream,
        progress: ((Long) -> Unit)? = null,
    ): Result<ImportResult> =
        runCatching {
            val lines = BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readLines()
            val header = lines.firstOrNull().orEmpty().split(',').map { it.trim().lowercase() }
            val (timeAt, typeAt, valueAt) = listOf("time", "type", "value").map { header.indexOf(it) }
            require(timeAt >= 0 && typeAt >= 0 && valueAt >= 0) { "The header row must name the time, type and value columns" }
            val errors = mutableListOf<String>()
            val inputs = lines.withIndex().drop(1).filter { it.value.isNotBlank() }.mapNotNull { (i, line) ->
                val cells = line.split(',').map { it.trim() }
                val ts = cells.getOrNull(timeAt)?.let(::parseCsvTime)
                val value = cells.getOrNull(valueAt)?.toDoubleOrNull()
                val type = cells.getOrNull(typeAt).orEmpty()
                if (ts == null || value == null || type.isEmpty()) {
                    errors += "line ${i + 1}: needs a time, a type and a number"
                    null
                } else {
                    EventInput(timestampMs = ts, eventType = type, channels = listOf(EventChannelInput("value", OhdScalar.Real(value))))
                }
            }
            writeImported(inputs, errors, progress)
        }

    /**
     * Read one recording exported as CSV by the watch's ECG app: `key,value` lines (`Recorded Date`
     * as `yyyy-MM-dd HH:mm:ss` local time, `Sample Rate` such as `500 Hz`, `Classification`, `Lead`,
     * `Unit`), then one sample per line. It becomes one `heart.ecg` event holding the sample rate,
     * the classification, the lead and the samples (comma-separated), in the recording's unit.
     */
    fun importSamsungEcgFromCsv(input: InputStream): Result<ImportResult> =
        runCatching {
            val meta = mutableMapOf<String, String>()
            val samples = mutableListOf<String>()
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).forEachLine { raw ->
                val line = raw.trim().trimEnd(',')
                if (line.toDoubleOrNull() != null) {
                    samples += line
                } else if (',' in line) {
                    meta[line.substringBefore(',').trim().lowercase()] = line.substringAfter(',').trim().trim('"')
                }
            }
            val ts = meta["recorded date"]?.let { parseCsvTime(it) }
            require(ts != null && samples.isNotEmpty()) { "Not an ECG export: it needs a Recorded Date and the samples" }
            val channels = listOfNotNull(
                meta["sample rate"]?.substringBefore(' ')?.toDoubleOrNull()?.let { EventChannelInput("sample_rate_hz", OhdScalar.Real(it)) },
                meta["classification"]?.let { EventChannelInput("classification", OhdScalar.Text(it)) },
                meta["lead"]?.let { EventChannelInput("lead", OhdScalar.Text(it)) },
                EventChannelInput("samples", OhdScalar.Text(samples.joinToString(","))),
            )
            val ecg = EventInput(timestampMs = ts, eventType = "heart.ecg", channels = channels, inputUnit = meta["unit"])
            writeImported(listOf(ecg), mutableListOf(), null)
        }

    /** Epoch milliseconds, ISO-8601 with a zone, or a local `yyyy-MM-dd[ T]HH:mm[:ss]`; null for anything else. */
    private fun parseCsvTime(s: String): Long? =
        s.toLongOrNull()
            ?: runCatching { java.time.Instant.parse(s).toEpochMilli() }.getOrNull()
            ?: runCatching {
                java.time.LocalDateTime.parse(s.replace(' ', 'T')).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
            }.getOrNull()

    /** Writes [inputs] through `putEvents` in batches of 200; rows already rejected are in [errors]. */
    private fun writeImported(inputs: List<EventInput>, errors: MutableList<String>, progress: ((Long) -> Unit)?): ImportResult {
        var written = 0L
        var failed = errors.size.toLong()
        inputs.chunked(200).forEach { batch ->
            putEvents(batch).onSuccess { outcomes ->
                outcomes.forEach { o ->
                    if (o is PutEventOutcome.Error) { failed++; errors += "${o.code}: ${o.message}" } else written++
                }
            }.onFailure { e -> failed += batch.size; errors += "putEvents batch failed: ${e.message}" }
            progress?.invoke(written)
        }
        return ImportResult(written = written, skipped = 0, failed = failed, errors = errors.take(20))
    }

    /**
     * Ask the remote storage to delete the events matching the given range
     * and event types.
     *
     * Returns `Result.failure` when not in remote mode — on-device storage
     * has no remote counterpart to delete.
     */
    fun deleteRemoteEvents(
        fromMs: Long? = null,
        toMs: Long? = null,
        eventTypes: List<String> = emptyList(),
    ): Result<Long> {
        // Bypasses withBackend. A missing backend yields this same remote-only message, and the
        // failure is not reported to SessionState.
        val b = activeBackend as? RemoteStorageBackend
            ?: return Result.failure(
                IllegalStateException(
                    "Deleting remote data is only available on OHD Cloud / self-hosted; on-device storage wipes by uninstalling the app.",
                ),
            )
        return b.deleteRemoteEvents(fromMs, toMs, eventTypes)
    }

    /**
     * Permanent hard-delete of events in a timestamp range through the
     * active backend.
     *
     * @param fromMs lower bound of the range.
     * @param toMs   upper bound of the range.
     * @param eventTypes event types to restrict to, empty for any.
     */
    fun hardDeleteEventsInRange(
        fromMs: Long,
        toMs: Long,
        eventTypes: List<String> = emptyList(),
    ): Result<Long> =
        withBackend {
            it.hardDeleteEventsInRange(fromMs, toMs, eventTypes)
        }

    // ------------------------------------------------------------------
    // Emergency config
    // ------------------------------------------------------------------

    fun getEmergencyConfig(): Result<EmergencyConfig> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("Required value was null.")
            // Start from the local copy; if a backend is open and has a
            // config, merge it over the local one and save the result locally.
            var merged = EmergencyConfig.load(ctx)
            // When a backend is open, its config is laid over the local copy and the merged result
            // is saved locally. Without a backend, the local copy is returned unchanged.
            activeBackend?.getEmergencyConfig()?.let { remote ->
                merged = remote.dto.toDomain(merged)
                merged.save(ctx)
            }
            merged
        }

    fun setEmergencyConfig(cfg: EmergencyConfig): Result<Unit> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("Required value was null.")
            // Always persist locally.
            cfg.save(ctx)
            // Mirror to the backend if one is open.
            activeBackend?.setEmergencyConfig(cfg)
        }

    /** [setEmergencyConfig] with a config given as [EmergencyConfig.toJson]'s JSON. */
    fun putEmergencyConfig(json: String): Result<Unit> =
        runCatching { EmergencyConfig.fromJson(JSONObject(json)) }.mapCatching { setEmergencyConfig(it).getOrThrow() }

    /**
     * Wipes the saved emergency config: revokes the live emergency grants, drops the local copy and
     * writes the defaults to the backend.
     */
    fun resetEmergencyConfig(): Result<Unit> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("Required value was null.")
            listGrants(false).getOrThrow()
                .filter { it.granteeKind == "emergency_authority" }
                .forEach { revokeGrant(it.ulid, "emergency config reset").getOrThrow() }
            EmergencyConfig.clear(ctx)
            activeBackend?.setEmergencyConfig(EmergencyConfig())
        }

    /** The health profile (blood type, allergies, conditions, medications, directives) as JSON. */
    fun queryEmergencyProfileRaw(): Result<String> = executeToolJson("get_health_profile", "{}")

    /**
     * Export the whole storage into `<filesDir>/exports/ohd-export-<ms>.ohd`
     * and return the file's absolute path.
     */
    fun exportAll(): Result<String> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("Required value was null.")
            val bytes = requireBackend().exportAll().getOrThrow()
            // mkdirs() is a no-op when the directory already exists.
            val outDir = File(ctx.filesDir, "exports").also { it.mkdirs() }
            // The file name carries the current epoch millisecond, for example
            // ohd-export-1700000000000.ohd.
            val target = File(outDir, "ohd-export-${System.currentTimeMillis()}.ohd")
            target.writeBytes(bytes)
            target.absolutePath
        }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    /** Render a widget spec (JSON) through the active backend. */
    fun renderWidgetJson(
        widgetJson: String,
        dark: Boolean,
    ): Result<String> = withBackend { it.renderWidgetJson(widgetJson, dark) }

    /** Render the reference HeartRate showcase widget. */
    fun renderHeartRateShowcase(
        dark: Boolean,
    ): Result<String> = withBackend { it.renderHeartRateShowcase(dark) }

    /**
     * Render an arbitrary chart spec (ChartSpec JSON) into SVG. Symmetric with
     * [renderWidgetJson].
     */
    fun renderChartJson(
        chartSpecJson: String,
        dark: Boolean,
    ): Result<String> = withBackend { it.renderChartJson(chartSpecJson, dark) }

    // ------------------------------------------------------------------
    // Tools
    // ------------------------------------------------------------------

    /** Return the catalog of tools available against the active backend as JSON. */
    fun listToolsJson(): Result<String> = withBackend { it.listToolsJson() }

    /**
     * Dispatch a single tool call by name. See [listToolsJson] for the catalog. A tool that fails
     * answers `{"error": "..."}`, which comes back as a failure with that message.
     */
    fun executeToolJson(
        name: String,
        inputJson: String,
    ): Result<String> = withBackend { it.executeToolJson(name, inputJson) }
        .mapCatching { out -> out.also { JSONObject(out).optString("error").takeIf { it.isNotEmpty() }?.let { throw IllegalStateException(it) } } }

    // ------------------------------------------------------------------
    // Relay-mediated sharing
    // ------------------------------------------------------------------

    /**
     * Register a grant with a relay instance. See
     * [StorageBackend.registerRemoteShare] for the result shape.
     */
    fun registerRemoteShare(
        grantUlid: String,
        relayOrigin: String,
        identityKeyHex: String,
        shareLabel: String?,
    ): Result<RemoteShareDto> =
        withBackend {
            it.registerRemoteShare(grantUlid, relayOrigin, identityKeyHex, shareLabel)
        }

    /**
     * Start a relay-share responder for one grant through the active
     * backend, using the [RemoteShareDto] from the share registration.
     */
    fun startShareResponder(
        grantUlid: String,
        share: RemoteShareDto,
        relayTunnelUrl: String,
        identityKeyHex: String,
        allowInsecureDev: Boolean = false,
    ): Result<ShareResponderHandle> =
        withBackend {
            it.startShareResponder(
                grantUlid,
                share,
                relayTunnelUrl,
                identityKeyHex,
                allowInsecureDev,
            )
        }

    /**
     * Returns the local storage identity key — generated on first call
     * (saved to [com.velnomex.connect.data.Auth]), stable thereafter.
     */
    fun storageIdentityKey(): String {
        val ctx = appContext ?: throw IllegalArgumentException("StorageRepository.init() not called")
        // Once stored, this key is returned on every later call. generateStorageIdentityKey() runs
        // only when nothing is stored yet.
        Auth.getStorageIdentityKey(ctx)?.let { return it }
        // None stored yet — mint a fresh one and persist.
        val fresh = generateStorageIdentityKey()
        Auth.setStorageIdentityKey(ctx, fresh)
        return fresh
    }

    // ------------------------------------------------------------------
    // Grants
    // ------------------------------------------------------------------

    fun listGrants(includeRevoked: Boolean = false): Result<List<GrantSummary>> =
        withBackend { it.listGrants(includeRevoked) }

    fun createGrant(input: CreateGrantInput): Result<CreateGrantResult> =
        withBackend { it.createGrant(input) }

    fun revokeGrant(
        grantUlid: String,
        reason: String? = null,
    ): Result<Long> = withBackend { it.revokeGrant(grantUlid, reason) }

    fun updateGrant(
        grantUlid: String,
        label: String?,
        expiresAtMs: Long?,
    ): Result<Unit> = withBackend { it.updateGrant(grantUlid, label, expiresAtMs) }

    /** Suspend / resume a grant. */
    fun setGrantSuspended(
        grantUlid: String,
        suspended: Boolean,
    ): Result<Unit> = withBackend { it.setGrantSuspended(grantUlid, suspended) }

    fun getGrant(grantUlid: String): Result<GrantSummary?> =
        withBackend { it.getGrant(grantUlid) }

    // ------------------------------------------------------------------
    // Pending
    // ------------------------------------------------------------------

    fun listPending(status: String = "pending"): Result<List<PendingSummary>> =
        withBackend { it.listPending(status) }

    fun approvePending(
        pendingUlid: String,
        alsoTrustType: Boolean = false,
    ): Result<String> = withBackend { it.approvePending(pendingUlid, alsoTrustType) }

    fun rejectPending(
        pendingUlid: String,
        reason: String? = null,
    ): Result<Long?> = withBackend { it.rejectPending(pendingUlid, reason) }

    // ------------------------------------------------------------------
    // Cases
    // ------------------------------------------------------------------

    fun listCases(includeClosed: Boolean = true): Result<List<CaseSummary>> =
        withBackend { it.listCases(includeClosed) }

    fun getCase(caseUlid: String): Result<CaseDetail> =
        withBackend { it.getCase(caseUlid) }

    fun forceCloseCase(
        caseUlid: String,
        reason: String? = null,
    ): Result<Long?> = withBackend { it.forceCloseCase(caseUlid, reason) }

    fun issueRetrospectiveGrant(
        caseUlid: String,
        input: CreateGrantInput,
    ): Result<CreateGrantResult> =
        withBackend { it.issueRetrospectiveGrant(caseUlid, input) }

    // ------------------------------------------------------------------
    // Audit
    // ------------------------------------------------------------------

    fun auditQuery(filter: AuditFilter): Result<List<AuditEntry>> =
        withBackend { it.auditQuery(filter) }

    /**
     * Enumerate the files under `<filesDir>/exports`, newest first.
     *
     * Walks the directory that [exportAll] writes to. Subdirectories are
     * ignored — only direct file children are surfaced. No directory → empty
     * list (not a failure).
     */
    fun listExports(): Result<List<ExportRecord>> =
        runCatching {
            val ctx = appContext ?: throw IllegalArgumentException("Required value was null.")
            val outDir = File(ctx.filesDir, "exports")
            // A missing directory yields an empty list. listFiles() returning null, for example on
            // an I/O error, also yields an empty list.
            if (!outDir.exists()) return@runCatching emptyList<ExportRecord>()
            outDir
                .listFiles { f -> f.isFile }
                ?.sortedByDescending { it.lastModified() }
                ?.map { file ->
                    ExportRecord(file.absolutePath, file.lastModified(), file.length())
                }
                ?: emptyList()
        }

    /** Identity snapshot for the Settings ▸ Identity card. */
    data class Identity(
        val storagePath: String,
        /** User ULID of the active storage, or `(storage not opened)`. */
        val userUlid: String,
        val tokenTruncated: String?,
        val formatVersion: String,
        val protocolVersion: String,
    )

    /**
     * Result of a [importEventsFromJsonl] run.
     *
     * @param written  events that landed in storage.
     * @param skipped  lines without an event (e.g. the `{"meta": {...}}` line).
     * @param failed   JSON-parse / shape failures and events the backend rejected.
     * @param errors   first 20 error messages.
     */
    data class ImportResult(
        val written: Long,
        val skipped: Long,
        val failed: Long,
        val errors: List<String>,
    )

    /** Generate a clinician-visit PDF summary through the active backend. */
    fun generateDoctorPdf(): Result<ByteArray> = withBackend { it.generateDoctorPdf() }

    /** Attach a file's bytes as a blob to the event [eventUlid]. */
    fun attachBlob(
        eventUlid: String,
        filename: String?,
        mime: String?,
        bytes: ByteArray,
    ): Result<StorageBackend.AttachOutcome> =
        withBackend { it.attachBlob(eventUlid, filename, mime, bytes) }
}
