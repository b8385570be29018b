package com.velnomex.connect.ui.screens

/** An installable plugin in the catalogue. */
internal data class PluginEntry(val id: String, val name: String, val description: String, val verified: Boolean, val installUrl: String)
