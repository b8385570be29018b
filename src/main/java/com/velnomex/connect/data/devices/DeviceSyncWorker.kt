package com.velnomex.connect.data.devices

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.devices.aidl.PluginDiscovery

/**
 * WorkManager pass that pulls fresh readings from every paired device and
 * writes them through [DeviceRegistry.ingest].
 *
 *  1. Bootstrap [StorageRepository] under [applicationContext]. In remote
 *     mode the tick succeeds without syncing; if storage isn't open yet the
 *     tick asks for a retry.
 *  2. Snapshot [DeviceSessionStore.all]. Resolve each session's plugin from
 *     [DeviceRegistry.all] plus the plugins found by [PluginDiscovery].
 *  3. For each session, resume it and call the plugin's `sync`. On a
 *     non-empty reading list, hand the batch to [DeviceRegistry.ingest] and
 *     persist the new cursor (max timestamp in the batch, in milliseconds).
 *  4. Per-session failures are caught and logged; a single bad session
 *     never fails the whole tick.
 */
class DeviceSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        return try {
            val ctx = applicationContext
            StorageRepository.init(ctx)
            if (StorageRepository.isRemoteMode()) {
                // Remote mode: nothing to sync locally.
                return Result.success()
            }
            if (!StorageRepository.isOpen()) {
                // Storage not open yet; try again next tick.
                return Result.retry()
            }
            val sessions = DeviceSessionStore.all(ctx)
            if (sessions.isEmpty()) return Result.success()

            // associateBy keeps the last plugin for a duplicate id, so a discovered plugin
            // replaces a registry plugin with the same id.
            val plugins = (DeviceRegistry.all() + PluginDiscovery.discover(ctx))
                .associateBy { it.descriptor().id }

            for (session in sessions) {
                // Sessions whose plugin isn't found are skipped and left unchanged.
                val plugin = plugins[session.pluginId] ?: continue
                try {
                    val active = plugin.resume(session)
                    val readings = plugin.sync(active)
                    if (readings.isEmpty()) {
                        // Nothing new, but still persist the session if
                        // resume() changed it.
                        if (active != session) {
                            DeviceSessionStore.put(ctx, active)
                        }
                        continue
                    }
                    // Ingest runs before the cursor is saved, so if put fails the cursor doesn't
                    // advance and the same readings can come back next sync.
                    if (DeviceRegistry.ingest(session.pluginId, readings) == 0) continue
                    // The cursor is the largest timestamp in the batch, not the last one, so order
                    // doesn't matter: readings at 1000, 3000 and 2000 give "3000". maxOf throws on
                    // an empty list, which the check above rules out.
                    val newCursor = readings.maxOf { it.timestampMs }.toString()
                    // Copy from active so that changes made by resume() are kept.
                    val updated = active.copy(cursor = newCursor)
                    DeviceSessionStore.put(ctx, updated)
                } catch (t: Throwable) {
                    Log.w(TAG, "sync failed for ${session.pluginId}/${session.deviceId}", t)
                }
            }
            Result.success()
        } catch (t: Throwable) {
            Log.w(TAG, "device sync tick failed", t)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "OhdDeviceSyncWorker"
    }
}
