/*
 * Reads an import file off the main thread and reports the outcome as a one-line status message.
 * The reader gets importWritten along with the context and uri, and afterwards working is cleared
 * and lastResult holds the summary or the failure text.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the import coroutine ([read], the JSONL import unless another reader is given), clears [working] and publishes the result summary to [lastResult].
 */
internal suspend fun runImport(
    context: Context,
    uri: Uri,
    importWritten: MutableLongState,
    working: MutableState<Boolean>,
    lastResult: MutableState<String?>,
    read: (Context, Uri, MutableLongState) -> Result<StorageRepository.ImportResult> = StorageRepository::importEvents,
) {
    // The reader runs on the IO dispatcher, and the function resumes on the caller's context
    // before it touches any state.
    val result = withContext(Dispatchers.IO) {
        read(context, uri, importWritten)
    }
    working.value = false
    result
        .onSuccess { r ->
            val msg = buildString {
                append("Imported ${r.written} events")
                // Zero counts and an empty error list add nothing, so written 10, skipped 2 and
                // failed 0 gives "Imported 10 events, skipped 2".
                if (r.skipped > 0) append(", skipped ${r.skipped}")
                if (r.failed > 0) append(", failed ${r.failed}")
                if (r.errors.isNotEmpty()) append(" — first error: ${r.errors.first()}")
            }
            lastResult.value = msg
        }
        .onFailure { e ->
            lastResult.value = "Import failed: ${e.message}"
        }
}
