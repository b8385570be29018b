package com.velnomex.connect.ui.screens

/** A paired plugin device row. */
internal data class PairedRow(val pluginId: String, val deviceId: String, val label: String, val statusLine: String)
