package com.velnomex.connect.data

import uniffi.ohd_storage.EmergencyConfigDto

/**
 * Wraps the storage's Emergency settings record (`EmergencyConfigDto` via
 * UniFFI).
 */
class EmergencyConfigSnapshot internal constructor(
    internal val dto: EmergencyConfigDto,
)
