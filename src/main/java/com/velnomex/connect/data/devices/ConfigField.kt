package com.velnomex.connect.data.devices

/** A configuration field a device declares. Distinct from [CredentialField].
 *  Carried on [DeviceDescriptor.config]. */
data class ConfigField(
    val key: String,
    val label: String,
    val kind: CredentialKind = CredentialKind.Text,
    /** Allowed values for the field; empty when any value is accepted. */
    val options: List<String> = emptyList(),
)
