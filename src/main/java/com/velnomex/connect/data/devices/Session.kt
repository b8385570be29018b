package com.velnomex.connect.data.devices

/**
 * A session against a single plugin. Carries the plugin cursor and the
 * device, plus any plugin-specific state.
 */
data class Session(
    val pluginId: String,
    val deviceId: String,
    val label: String,
    val cursor: String? = null,
    val state: Map<String, String> = emptyMap(),
)
