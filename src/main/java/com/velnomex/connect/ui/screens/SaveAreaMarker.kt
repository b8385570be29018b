/*
 * Saves the picked image as a custom marker, then reports its id on the main thread.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.net.Uri
import com.velnomex.connect.ui.components.saveCustomMarkerImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveAreaMarker(context: Context, uri: Uri, onChange: (String) -> Unit) {
    val id = saveCustomMarkerImage(context, uri)
    // A null id skips the callback, so onChange is not called.
    if (id != null) withContext(Dispatchers.Main) { reportAreaId(onChange, id) }
}
