package com.velnomex.connect.ui.screens

import android.content.Context
import android.net.Uri
import com.velnomex.connect.ui.components.saveCustomMarkerImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the picked image, then reports its id together with the given min and max. */
internal suspend fun saveMarkerParams(
    context: Context,
    uri: Uri,
    onChange: (id: String, min: String, max: String) -> Unit,
    min: String,
    max: String,
) {
    val id = saveCustomMarkerImage(context, uri)
    // When saving yields no id, onChange is skipped. Otherwise min and max are passed through
    // unchanged, on the main thread.
    if (id != null) withContext(Dispatchers.Main) { reportMarkerParams(onChange, id, min, max) }
}
