package com.velnomex.connect.data.devices

/** Input for a capture read: an optional image URI plus free-form params. */
data class CaptureInput(
    val imageUri: String?,
    val params: Map<String, String> = emptyMap(),
)
