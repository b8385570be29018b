/*
 * Fetches up to 200 dose-taken events of any visibility, keeps those whose name matches
 * case-insensitively, and returns the newest match's dose value, unit and a count label, or null
 * when nothing matches, the query fails or anything throws.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.asDoseTaken

/** Read-only lookup of a medication's most recent logged dose + log count. */
internal suspend fun latestDose(name: String): Triple<String, String, String>? =
    runCatching {
            val all =
                (StorageRepository.queryEvents(
                        EventFilter(
                            eventTypesIn = listOf("ohd.dose_taken"),
                            limit = 200,
                            visibility = EventVisibility.All,
                        )
                    )
                    .getOrNull() ?: emptyList())
                    .map { it.asDoseTaken() }
            // The count reflects only matches among the events this single query returns.
            val mine = all.filter { it.name.equals(name, ignoreCase = true) }
            if (mine.isEmpty()) {
                null
            } else {
                val latest = mine.maxBy { it.timestampMs }
                Triple(
                    latest.doseValue?.let {
                        // Whole values lose the decimal part, so 2.0 becomes "2" while 2.5 stays
                        // "2.5".
                        if (it == it.toLong().toDouble()) "${it.toLong()}" else "$it"
                    } ?: "",
                    latest.doseUnit ?: "",
                    "logged ${mine.size}×",
                )
            }
        }
        .getOrNull()
