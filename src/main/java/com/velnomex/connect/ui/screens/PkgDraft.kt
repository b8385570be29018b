package com.velnomex.connect.ui.screens

/** Editable package fields: product identifiers, expiry and count. */
internal data class PkgDraft(
    val gtin: String,
    val expiry: String,
    val lot: String,
    val serial: String,
    val count: String,
)
