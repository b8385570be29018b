package com.velnomex.connect.data

/**
 * What an `ohd-share:v1` code proposes: the receiving [party] (of [kind] `user` or `org`), the
 * event types it may read, whether it may write and auto-allow, the sensitive classes it may see,
 * and an expiry in days (null for none).
 */
data class ShareQrData(
    val party: String,
    val kind: String,
    val readTypes: List<String>,
    val allowWrite: Boolean,
    val autoAllow: Boolean,
    val allowedSensitive: List<String>,
    val expiryDays: Int?,
)
