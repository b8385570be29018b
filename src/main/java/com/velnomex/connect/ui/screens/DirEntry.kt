package com.velnomex.connect.ui.screens

// One entry of the plugin directory.
internal data class DirEntry(
    val id: String,
    val name: String,
    val description: String,
    val verified: Boolean,
    val installUrl: String,
)
