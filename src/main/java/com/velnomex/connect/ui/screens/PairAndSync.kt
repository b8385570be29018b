package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.devices.Candidate
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.data.devices.DeviceRegistry
import com.velnomex.connect.data.devices.DeviceSessionStore
import com.velnomex.connect.data.devices.DeviceSyncScheduler
import com.velnomex.connect.data.devices.Session

/** Run pair, persist the session, then resume it and pull initial readings into the registry. */
internal suspend fun pairAndSync(
    plugin: DevicePlugin,
    candidate: Candidate,
    ctx: Context,
    creds: MutableState<Map<String, String>>,
): Result<Session> {
    return try {
        val session = plugin.pair(candidate, creds.value) ?: error("Pairing failed")
        // Persisted before syncing, so a failed initial sync still leaves the device paired.
        DeviceSessionStore.put(ctx, session)
        DeviceSyncScheduler.applyPersistedPreference(ctx)
        // Resume or sync failures are swallowed; pairing succeeds with no readings.
        val readings = runCatching { plugin.sync(plugin.resume(session)) }.getOrDefault(emptyList())
        // The cursor advances only when the readings were stored, as the sync worker does.
        if (readings.isNotEmpty() && DeviceRegistry.ingest(plugin.descriptor().id, readings) > 0) {
            DeviceSessionStore.put(ctx, session.copy(cursor = readings.maxOf { it.timestampMs }.toString()))
        }
        Result.success(session)
    } catch (t: Throwable) {
        Result.failure(t)
    }
}
