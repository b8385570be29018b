/*
 * Writes events as JSONL off the main thread and hands jsonlWritten to the export, then reports
 * the written count or the failure message in lastResult.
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
 * Runs the JSONL export coroutine, clears [working] and publishes the result to [lastResult].
 */
internal suspend fun runJsonlExport(
    context: Context,
    uri: Uri,
    jsonlWritten: MutableLongState,
    working: MutableState<Boolean>,
    lastResult: MutableState<String?>,
) {
    val result = withContext(Dispatchers.IO) {
        StorageRepository.jsonlExport(context, uri, jsonlWritten)
    }
    // Cleared before the result is inspected, so it turns false whether the export returned
    // success or failure.
    working.value = false
    result
        .onSuccess { count ->
            lastResult.value = "Wrote $count events as JSONL."
        }
        .onFailure { e ->
            lastResult.value = "JSONL export failed: ${e.message}"
        }
}
