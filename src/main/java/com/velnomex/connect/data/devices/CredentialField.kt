package com.velnomex.connect.data.devices

/** A single value a device needs at pairing time. [barcodeHint] optionally
 *  describes where the value can be scanned from. */
data class CredentialField(
    val key: String,
    val label: String,
    val kind: CredentialKind = CredentialKind.Text,
    val barcodeHint: String? = null,
    val required: Boolean = false,
)
