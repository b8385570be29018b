package com.velnomex.connect.data.devices

/** A device a plugin has identified, not yet bound to credentials. */
data class Candidate(
    val id: String,
    val label: String,
    val address: String? = null,
)
