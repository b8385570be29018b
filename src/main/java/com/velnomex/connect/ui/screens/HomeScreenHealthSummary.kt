package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import org.json.JSONObject

/**
 * Read the health summary (blood type, allergies, conditions, active cases) via
 * the tool bridge. A failed or malformed profile read keeps the current profile
 * values rather than blocking the rest; a failed case list counts as 0.
 */
internal fun loadHealthSummary(
    bloodType: MutableState<String?>,
    allergyCount: MutableState<Int>,
    conditionCount: MutableState<Int>,
    activeCaseCount: MutableState<Int>,
) {
    // get_health_profile → blood type + counts.
    StorageRepository.executeToolJson("get_health_profile", "{}")
        .getOrNull()?.let { json ->
            try {
                // A parse failure throws before any state is written, so malformed JSON leaves all
                // three values unchanged.
                val obj = JSONObject(json)
                // blood_type is null OR {'group':'A','rh':'positive'}.
                bloodType.value = obj.optJSONObject("blood_type")?.let { bt ->
                    val group = bt.optString("group", "")
                    val rh = bt.optString("rh", "")
                    // Only "positive" and "negative" add a sign. Any other rh drops it, so group
                    // "A" with rh "pos" gives "A". Empty group and empty sign give null.
                    val rhSign = when (rh) {
                        "positive" -> "+"
                        "negative" -> "−"
                        else -> ""
                    }
                    (group + rhSign).ifBlank { null }
                }
                // A missing or non-array field counts as 0. A missing blood_type sets null rather
                // than keeping the old value.
                allergyCount.value = obj.optJSONArray("allergies")?.length() ?: 0
                conditionCount.value = obj.optJSONArray("conditions")?.length() ?: 0
            } catch (_: Throwable) {
                // Malformed profile — keep the current values rather than crash the home screen.
            }
        }

    // Active-case count. A case is active while endedAtMs is null.
    // Best-effort: a failed list leaves the count at 0.
    StorageRepository.listCases(false).getOrNull().orEmpty()
        .let { cases -> activeCaseCount.value = cases.count { it.endedAtMs == null } }
}
