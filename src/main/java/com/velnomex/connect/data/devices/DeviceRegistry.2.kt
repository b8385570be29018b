package com.velnomex.connect.data.devices

import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.FormCatalog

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
