package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableIntState
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Delete a symptom event via the `delete_event` tool and signal a refresh. A delete that fails
 * throws, with no refresh.
 */
internal suspend fun deleteSymptomAndRefresh(
    symptom: RecentSymptom,
    refreshTick: MutableIntState,
) {
    val args = JSONObject().put("ulid", symptom.ulid).toString()
    StorageRepository.executeToolJson("delete_event", args).getOrThrow()
    // Each increment is a new value, so observers keyed on refreshTick reload after every delete,
    // not only the first.
    withContext(Dispatchers.Main) { refreshTick.intValue = refreshTick.intValue + 1 }
}
