/*
 * Reads a picked content URI into memory and asks the storage layer to attach it, with its display
 * name and MIME type, to a target. A read failure stops early with a toast. Otherwise the toast
 * reports whether the attach succeeded. Every toast runs on the main dispatcher.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.net.Uri
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the picked file and attaches it to [target], then reports the
 * outcome through [onToast] on [Dispatchers.Main].
 */
internal suspend fun attachPickedFile(
    context: Context,
    uri: Uri,
    target: String,
    onToast: (String) -> Unit,
) {
    val resolver = context.contentResolver
    // A thrown exception and a null stream both end up as null bytes, so one check covers both.
    val bytes = kotlin.runCatching {
        resolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    if (bytes == null) {
        withContext(Dispatchers.Main) { onToast("Couldn't read file") }
        return
    }
    val displayName = queryDisplayName(resolver, uri)
    val mime = resolver.getType(uri)
    val result = StorageRepository.attachBlob(
        target,
        displayName,
        mime,
        bytes,
    )
    // A missing filename on success falls back to "file", and a missing message on failure falls
    // back to "error".
    withContext(Dispatchers.Main) {
        if (result.isSuccess) {
            onToast("Attached ${result.getOrNull()?.filename ?: "file"} to $target")
        } else {
            onToast("Attach failed: ${result.exceptionOrNull()?.message ?: "error"}")
        }
    }
}
