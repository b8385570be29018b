package com.velnomex.connect.data

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.RespiratoryRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.reflect.KClass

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

/** The Health Connect client the bridge reads: the provider's on the phone, or another a setting points it at. */
internal var healthConnectClient: (Context) -> HealthConnectClient = { HealthConnectClient.getOrCreate(it) }

private val RECORD_TYPES: Map<String, KClass<out Record>> = mapOf(
    "HeartRate" to HeartRateRecord::class,
    "Steps" to StepsRecord::class,
    "Distance" to DistanceRecord::class,
    "ActiveCaloriesBurned" to ActiveCaloriesBurnedRecord::class,
    "Weight" to WeightRecord::class,
    "Height" to HeightRecord::class,
    "BodyTemperature" to BodyTemperatureRecord::class,
    "BloodGlucose" to BloodGlucoseRecord::class,
    "OxygenSaturation" to OxygenSaturationRecord::class,
    "BloodPressure" to BloodPressureRecord::class,
    "RespiratoryRate" to RespiratoryRateRecord::class,
)

/** A first sync reads this far back; a backfill reads what lies before it. */
private val FIRST_SYNC_WINDOW: Duration = Duration.ofDays(30)

/**
 * Reads Health Connect into the store: the changes since the stored token, or (first run, expired
 * token) the last 30 days with a new token; [backfill] reads the records older than that window.
 * The token and the last sync time are kept only after the events were written.
 */
suspend fun syncFromHealthConnect(ctx: Context, backfill: Boolean = false): SyncResult {
    val client = healthConnectClient(ctx)
    val types = HEALTH_CONNECT_TYPES.map { (name, ohdType) -> RECORD_TYPES.getValue(name) to ohdType }
    val acc = IngestAccumulator()
    var token = if (backfill) null else HealthConnectPrefs.changesToken(ctx)
    var mode = if (backfill) SyncMode.Backfill else if (token == null) SyncMode.Full else SyncMode.Incremental
    var tokenAcquired = false
    while (mode == SyncMode.Incremental) {
        val r = client.getChanges(token!!)
        if (r.changesTokenExpired) {
            acc.reset()
            mode = SyncMode.Full
            break
        }
        for (change in r.changes) {
            acc.changesProcessed++
            when (change) {
                is UpsertionChange -> acc.add(change.record, types)
                is DeletionChange -> acc.deletions++
            }
        }
        token = r.nextChangesToken
        if (!r.hasMore) break
    }
    if (mode != SyncMode.Incremental) {
        // The token is taken before the read, so what changes during the read comes with the next sync.
        if (mode == SyncMode.Full) {
            token = client.getChangesToken(ChangesTokenRequest(types.map { it.first }.toSet()))
            tokenAcquired = true
        }
        val edge = Instant.now().minus(FIRST_SYNC_WINDOW)
        val range = if (mode == SyncMode.Backfill) TimeRangeFilter.before(edge) else TimeRangeFilter.after(edge)
        for ((type, _) in types) {
            var page: String? = null
            do {
                val r = client.readRecords(ReadRecordsRequest(type, range, pageToken = page))
                r.records.forEach { acc.add(it, types) }
                page = r.pageToken
            } while (page != null)
        }
    }
    val written = if (acc.pending.isEmpty()) Result.success(emptyList()) else StorageRepository.putEvents(acc.pending)
    written.onSuccess { outcomes ->
        acc.ingested = outcomes.count { it !is PutEventOutcome.Error }
        outcomes.filterIsInstance<PutEventOutcome.Error>().forEach { acc.errors += it.message }
        token?.let { HealthConnectPrefs.setChangesToken(ctx, it) }
        HealthConnectPrefs.setLastSyncMs(ctx, System.currentTimeMillis())
    }.onFailure { acc.errors += it.message ?: "write failed" }
    return acc.toResult(mode, tokenAcquired)
}

/** Counts [record] under its OHD type and queues its events. */
private fun IngestAccumulator.add(record: Record, types: List<Pair<KClass<out Record>, String>>) {
    val ohdType = types.firstOrNull { it.first.isInstance(record) }?.second ?: return
    readByType[ohdType] = (readByType[ohdType] ?: 0) + 1
    fun event(at: Instant, vararg channels: Pair<String, Double>, end: Instant? = null) = EventInput(
        timestampMs = at.toEpochMilli(),
        durationMs = end?.let { it.toEpochMilli() - at.toEpochMilli() },
        eventType = ohdType,
        channels = channels.map { (path, v) -> EventChannelInput(path, OhdScalar.Real(v)) },
        source = "health_connect",
        sourceId = record.metadata.id,
    )
    pending += when (record) {
        is HeartRateRecord -> record.samples.map { event(it.time, "value" to it.beatsPerMinute.toDouble()) }
        is StepsRecord -> listOf(event(record.startTime, "value" to record.count.toDouble(), end = record.endTime))
        is DistanceRecord -> listOf(event(record.startTime, "value" to record.distance.inMeters, end = record.endTime))
        is ActiveCaloriesBurnedRecord -> listOf(event(record.startTime, "value" to record.energy.inKilocalories, end = record.endTime))
        is WeightRecord -> listOf(event(record.time, "value" to record.weight.inKilograms))
        is HeightRecord -> listOf(event(record.time, "value" to record.height.inMeters))
        is BodyTemperatureRecord -> listOf(event(record.time, "value" to record.temperature.inCelsius))
        is BloodGlucoseRecord -> listOf(event(record.time, "value" to record.level.inMillimolesPerLiter))
        is OxygenSaturationRecord -> listOf(event(record.time, "value" to record.percentage.value))
        is BloodPressureRecord -> listOf(
            event(record.time, "systolic_mmhg" to record.systolic.inMillimetersOfMercury, "diastolic_mmhg" to record.diastolic.inMillimetersOfMercury),
        )
        is RespiratoryRateRecord -> listOf(event(record.time, "value" to record.rate))
        else -> emptyList()
    }
}
