package com.velnomex.connect.data.devices

/** Optional device-level upkeep state. */
data class DeviceStatus(
    val battery: Int? = null,
    val expiresAtMs: Long? = null,
    val items: List<StatusItem> = emptyList(),
)
