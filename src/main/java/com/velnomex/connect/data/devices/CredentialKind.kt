package com.velnomex.connect.data.devices

/** The kind of a credential or config field. */
enum class CredentialKind { Text, Number, Pin }
