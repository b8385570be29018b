/*
 * Stand-in for the Health Connect provider (a host: on a phone the platform's Health Connect, which
 * Robolectric does not have: on SDK 34+ HealthConnectClient.getOrCreate asks the framework's
 * HealthConnectManager, a system service Robolectric neither registers nor shadows). It implements
 * the client library's HealthConnectClient over records kept in memory, with the calls the app's
 * bridge and the tests make: insert and delete records, read records by type and time range, a changes
 * token per set of types, and the changes since a token. The tests point the app at it through the
 * bridge's setting `healthConnectClient`. Other calls are not served here.
 */
package stubs.healthconnect

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByDuration
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.changes.Change
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.records.InstantaneousRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.AggregateGroupByDurationRequest
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ChangesResponse
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass

class HealthConnectStandIn : HealthConnectClient {
    private val records = linkedMapOf<String, Record>()
    /** Every change in order; a token is the position in this log plus the types it follows. */
    private val log = mutableListOf<Pair<KClass<out Record>, Change>>()

    private fun idOf(r: Record) = r.metadata.id.ifEmpty { "rec-${records.size + 1}" }

    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse = synchronized(this) {
        InsertRecordsResponse(records.map { r ->
            idOf(r).also { this.records[it] = r; log += r::class to UpsertionChange(r) }
        })
    }

    override suspend fun deleteRecords(recordType: KClass<out Record>, recordIdsList: List<String>, clientRecordIdsList: List<String>) =
        synchronized(this) {
            for (id in recordIdsList) if (records.remove(id) != null) log += recordType to DeletionChange(id)
        }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> = synchronized(this) {
        val f = request.timeRangeFilter
        val found = records.values.filter { request.recordType.isInstance(it) && inRange(it, f) } as List<T>
        ReadRecordsResponse(found, null)
    }

    override suspend fun getChangesToken(request: ChangesTokenRequest): String = synchronized(this) {
        "${log.size}:" + request.recordTypes.joinToString(",") { it.qualifiedName!! }
    }

    override suspend fun getChanges(changesToken: String): ChangesResponse = synchronized(this) {
        val at = changesToken.substringBefore(':').toInt()
        val types = changesToken.substringAfter(':').split(',').toSet()
        val changes = log.drop(at).filter { it.first.qualifiedName in types }.map { it.second }
        ChangesResponse(changes, "${log.size}:" + changesToken.substringAfter(':'), false, false)
    }

    private fun inRange(r: Record, f: TimeRangeFilter): Boolean {
        val t: Instant = when (r) {
            is InstantaneousRecord -> r.time
            is IntervalRecord -> r.startTime
            else -> return false
        }
        return (f.startTime == null || !t.isBefore(f.startTime)) && (f.endTime == null || t.isBefore(f.endTime))
    }

    override val permissionController: PermissionController get() = throw UnsupportedOperationException()
    override suspend fun updateRecords(records: List<Record>) = throw UnsupportedOperationException()
    override suspend fun deleteRecords(recordType: KClass<out Record>, timeRangeFilter: TimeRangeFilter) = throw UnsupportedOperationException()
    override suspend fun <T : Record> readRecord(recordType: KClass<T>, recordId: String): ReadRecordResponse<T> = throw UnsupportedOperationException()
    override suspend fun aggregate(request: AggregateRequest): AggregationResult = throw UnsupportedOperationException()
    override suspend fun aggregateGroupByDuration(request: AggregateGroupByDurationRequest): List<AggregationResultGroupedByDuration> =
        throw UnsupportedOperationException()
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> =
        throw UnsupportedOperationException()
}
