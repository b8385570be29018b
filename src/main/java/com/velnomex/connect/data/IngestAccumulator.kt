package com.velnomex.connect.data

/** Mutable scratch state for a sync run. */
internal class IngestAccumulator {
    val readByType: MutableMap<String, Int> = mutableMapOf()
    val errors: MutableList<String> = mutableListOf()
    val pending: MutableList<EventInput> = mutableListOf()
    var ingested: Int = 0
    var changesProcessed: Int = 0
    var deletions: Int = 0

    fun reset() {
        readByType.clear()
        pending.clear()
        ingested = 0
        changesProcessed = 0
        deletions = 0
    }

    fun toResult(mode: SyncMode, tokenAcquired: Boolean): SyncResult {
        // Make sure every connect-relevant OHD type appears in `readByType`,
        // even when no rows came back.
        val byType = readByType.toMutableMap()
        for ((_, ohdType) in HEALTH_CONNECT_TYPES) byType.putIfAbsent(ohdType, 0)
        return SyncResult(
            readByType = byType,
            ingested = ingested,
            errors = errors,
            mode = mode,
            changesProcessed = changesProcessed,
            deletions = deletions,
            tokenAcquired = tokenAcquired,
        )
    }
}
