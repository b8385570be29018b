package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.StorageRepository
import org.json.JSONObject

/**
 * Loads the measurement watches and, for each distinct non-blank metric
 * among them, the timestamp of the newest event in that metric's canonical
 * stream. Any failure while parsing the watch list yields an empty list.
 */
internal suspend fun loadMeasurementWatches(): Pair<List<Watch>, HashMap<String, Long>> {
    // A failed tool call falls back to "{}", which has no "watches" array, so the loop runs zero
    // times and the list is empty.
    val json = StorageRepository.executeToolJson("list_measurement_watches", "{}").getOrNull() ?: "{}"
    val watches = runCatching {
        val obj = JSONObject(json)
        val arr = obj.optJSONArray("watches")
        buildList {
            for (i in 0 until (arr?.length() ?: 0)) {
                val w = arr?.optJSONObject(i) ?: continue
                val id = w.optString("watch_id", "")
                // Entries without a watch_id are skipped. Missing label, schedule and case_id
                // become null, and a missing quick defaults to true.
                if (id.isEmpty()) continue
                add(
                    Watch(
                        watchId = id,
                        metric = w.optString("metric", ""),
                        label = w.optString("label", "").ifEmpty { null },
                        schedule = w.optString("schedule", "").ifEmpty { null },
                        caseId = w.optString("case_id", "").ifEmpty { null },
                        quick = w.optBoolean("quick", true),
                    ),
                )
            }
        }
    }.getOrElse { emptyList() }

    // Newest timestamp per metric: `query_events` over the metric's canonical
    // stream, limited to one row. Metrics with no event (or a non-positive
    // timestamp) are left out of the map.
    val lastLoggedMs = HashMap<String, Long>()
    // Each distinct metric is queried once, even if several watches share it. Blank metrics are
    // never queried.
    watches.map { it.metric }.distinct().filter { it.isNotBlank() }.forEach { metric ->
        val q = JSONObject()
            .put("event_type", FormCatalog.canonicalStreamForMetric(metric))
            .put("visibility", "all")
            .put("limit", 1)
            .toString()
        // A failed call or an unparsable reply gives null, so the metric stays out of the map.
        val newest = StorageRepository.executeToolJson("query_events", q).getOrNull()?.let { json ->
            runCatching {
                val arr = JSONObject(json).optJSONArray("events")
                // A missing ts_ms reads as 0, which the check below treats as no event.
                arr?.optJSONObject(0)?.optLong("ts_ms", 0L)
            }.getOrNull()
        }
        if (newest != null && newest > 0L) lastLoggedMs[metric] = newest
    }
    return watches to lastLoggedMs
}
