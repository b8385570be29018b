package com.velnomex.connect.data

/** Health Connect record types the bridge reads, each with the OHD event type it is written as. */
val HEALTH_CONNECT_TYPES: List<Pair<String, String>> = listOf(
    "HeartRate" to "heart.rate",
    "Steps" to "activity.steps",
    "Distance" to "activity.distance_m",
    "ActiveCaloriesBurned" to "activity.energy_kcal",
    "Weight" to "body.mass",
    "Height" to "body.height",
    "BodyTemperature" to "body.temperature",
    "BloodGlucose" to "blood.glucose",
    "OxygenSaturation" to "blood.oxygen_saturation",
    "BloodPressure" to "ohd.blood_pressure",
    "RespiratoryRate" to "respiration.rate",
)

/** How a sync read Health Connect: changes since the stored token, a first full read, or a backfill. */
enum class SyncMode { Incremental, Full, Backfill }

/** Outcome of one Health Connect sync; [readByType] is keyed by OHD event type. */
data class SyncResult(
    val readByType: Map<String, Int>,
    val ingested: Int,
    val errors: List<String>,
    val mode: SyncMode,
    val changesProcessed: Int,
    val deletions: Int,
    val tokenAcquired: Boolean,
)
