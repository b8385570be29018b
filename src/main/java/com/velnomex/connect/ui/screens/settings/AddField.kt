package com.velnomex.connect.ui.screens.settings

/** A field that can be added in a settings form: its key and the input placeholder. */
data class AddField(val key: String, val placeholder: String)
