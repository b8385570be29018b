package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.StorageRepository

/**
 * Load the emergency-profile preview off the storage handle's canonical
 * `get_health_profile` (mode=emergency) tool. Returns null on any error.
 */
internal suspend fun loadEmergencyProfilePreview(): EmergencyProfilePreview? {
    // A failed tool call returns null here, before any parsing.
    val raw = StorageRepository.executeToolJson(
        name = "get_health_profile",
        inputJson = """{"mode":"emergency"}""",
    ).getOrNull() ?: return null
    // A parse exception is also turned into null, so callers cannot tell a storage error from
    // malformed JSON.
    return runCatching { parseEmergencyProfile(raw) }.getOrNull()
}
