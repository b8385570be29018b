package com.velnomex.connect.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Decoders for the structured payloads of free-text note types.
 *
 * Two kinds carry a small structured payload as the text body:
 *
 *  - [FormEntryKind.SYMPTOM] — a JSON array of marked spots.
 *  - [FormEntryKind.FACT]    — a JSON object describing a filled region.
 *
 * This file decodes the payloads for display.
 */

/**
 * How many marked spots a SYMPTOM payload carries — 0 (no spot) if the JSON is
 * missing/garbled.
 */
fun markerCount(json: String?): Int {
    if (json.isNullOrBlank()) return 0
    // Any text that isn't a JSON array, such as an object or a truncated payload, throws and
    // counts as 0 spots.
    return runCatching { JSONArray(json).length() }.getOrDefault(0)
}

/**
 * The compact spot readout for a history row — `"N spots"` / `"1 spot"`, or null
 * when there are none.
 */
fun markerSpots(json: String?): String? {
    val n = markerCount(json)
    return if (n <= 0) null else "$n spot" + if (n == 1) "" else "s"
}

/**
 * Whether a FACT payload carries a filled region — a short readout, or null when
 * there is none.
 */
fun areaLabel(json: String?): String? {
    if (json.isNullOrBlank()) return null
    return runCatching {
        val o = JSONObject(json)
        // Width and height must both be positive. A missing, non-numeric or zero dimension means
        // no region.
        if (o.optDouble("w", 0.0) > 0 && o.optDouble("h", 0.0) > 0) "region set" else null
    }.getOrNull()
}

/**
 * The marker opener image id for a stored symptom marker-opener field — options[0],
 * defaulting to `head` when missing or blank.
 */
fun markerImageOf(options: List<String>): String =
    options.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "head"

/**
 * The marker opener mark-count limits from options[1] (min) + options[2] (max).
 * The min defaults to 1 and is never negative; the max defaults to the min and is
 * never below the min or 1.
 */
fun markerMinOf(options: List<String>): Int =
    options.getOrNull(1)?.toIntOrNull()?.coerceAtLeast(0) ?: 1
fun markerMaxOf(options: List<String>): Int {
    val mn = markerMinOf(options)
    // The max never falls below the min or below 1. For example, min "0" with max "0" gives 1, and
    // min "3" with max "2" gives 3.
    return (options.getOrNull(2)?.toIntOrNull() ?: mn).coerceAtLeast(mn.coerceAtLeast(1))
}
