package com.velnomex.connect.data.devices

import android.util.Log
import com.velnomex.connect.data.StorageRepository

/**
 * Process-wide registry of [DevicePlugin]s and [CaptureDriver]s, keyed by
 * descriptor id.
 */
object DeviceRegistry {
    private const val TAG = "OhdDeviceRegistry"
    /**
     * Linked maps keep registration order, so all() lists plugins in first-registered order;
     * replacing an id keeps its slot.
     */
    private val plugins = linkedMapOf<String, DevicePlugin>()
    private val captureDrivers = linkedMapOf<String, CaptureDriver>()

    /** Register a plugin. Idempotent — re-registering the same id replaces it. */
    fun register(plugin: DevicePlugin) {
        plugins[plugin.descriptor().id] = plugin
    }

    /** Register a capture driver. Idempotent — re-registering the same id replaces it. */
    fun registerCapture(driver: CaptureDriver) {
        captureDrivers[driver.descriptor().id] = driver
    }

    /**
     * Returns a copy; later registrations don't change it.
     */
    fun all(): List<DevicePlugin> = plugins.values.toList()

    fun byId(id: String): DevicePlugin? = plugins[id]

    /** Every registered one-shot capture driver. */
    fun allCapture(): List<CaptureDriver> = captureDrivers.values.toList()

    /** The capture driver with [id], or null if absent. */
    fun captureById(id: String): CaptureDriver? = captureDrivers[id]

    /**
     * Append [readings] from the device registered under [pluginId] into the
     * store. A storage failure is logged and dropped, never thrown to the caller.
     *
     * @return the number of readings appended (0 on failure or empty input).
     */
    fun ingest(pluginId: String, readings: List<Reading>): Int {
        // Skips the storage call for empty input.
        if (readings.isEmpty()) return 0
        val events = readings.map { it.toEventInput(pluginId) }
        // Failure returns 0 instead of throwing, so callers cannot tell it from empty input.
        return StorageRepository.putEvents(events, false).fold(
            onSuccess = { readings.size },
            onFailure = { err ->
                Log.w(TAG, "ingest for $pluginId failed", err)
                0
            },
        )
    }
}
