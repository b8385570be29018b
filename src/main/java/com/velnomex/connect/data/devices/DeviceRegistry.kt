package com.velnomex.connect.data.devices

import android.util.Log
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.FormCatalog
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

/** Canonical standard event type for a metric. */
fun canonicalDeviceEventType(raw: String): String =
    when (raw) {
        "measurement.body_weight" -> "body.mass"
        "measurement.weight" -> "body.mass"
        "measurement.body_height" -> "body.height"
        "measurement.height" -> "body.height"
        "measurement.body_temperature" -> "body.temperature"
        "measurement.temperature" -> "body.temperature"
        "measurement.blood_glucose" -> "blood.glucose"
        "measurement.glucose" -> "blood.glucose"
        "measurement.resting_heart_rate" -> "heart.rate"
        "measurement.heart_rate" -> "heart.rate"
        "measurement.active_energy" -> "activity.energy_kcal"
        "measurement.energy" -> "activity.energy_kcal"
        "measurement.respiratory_rate" -> "respiration.rate"
        "measurement.distance" -> "activity.distance_m"
        "measurement.oxygen_saturation" -> "blood.oxygen_saturation"
        "measurement.spo2" -> "blood.oxygen_saturation"
        "measurement.steps" -> "activity.steps"
        else ->
            if (raw.startsWith("measurement.")) {
                // Names not in the table above fall back to the catalog lookup on the suffix, e.g.
                // "measurement.foo" is looked up as "foo".
                val metric = raw.removePrefix("measurement.")
                FormCatalog.canonicalStreamForMetric(metric)
            } else {
                // Anything without the "measurement." prefix passes through unchanged, so already
                // canonical types such as "body.mass" are kept as given.
                raw
            }
    }

/**
 * The event type is canonicalised here, and the device id is namespaced; for example, pluginId
 * "abc" becomes "device:abc".
 */
fun Reading.toEventInput(pluginId: String): EventInput =
    EventInput(
        timestampMs = timestampMs,
        eventType = canonicalDeviceEventType(eventType),
        channels = channels,
        deviceId = "device:$pluginId",
        appName = sourceId,
    )
