package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Read the current health-profile from storage and populate the
 * blood-type display + each category list.
 *
 * Parse errors per fact type are tolerated — such categories are still
 * added to the map with an empty list.
 */
internal suspend fun loadHealthProfile(
    facts: SnapshotStateMap<String, List<Fact>>,
    bloodTypeState: MutableState<String?>,
) {
    // Blood type from profile.
    val profileJson = StorageRepository.executeToolJson("get_health_profile", "{}").getOrNull()
    // A malformed profile body gives a null blood type instead of stopping the load.
    val bt = runCatching {
        profileJson
            ?.let { json ->
                val obj = JSONObject(json)
                val bloodType = obj.optJSONObject("blood_type")
                bloodType?.let { b ->
                    val group = b.optString("group", "")
                    val rh = b.optString("rh", "")
                    // Empty parts are dropped, so a blood_type object with neither field yields ""
                    // rather than null.
                    listOf(group, rhSymbol(rh)).filter { it.isNotEmpty() }.joinToString("")
                }
            }
    }.getOrNull()

    // Every type gets an entry keyed by its listTool; a failed call, missing array or parse error
    // leaves an empty list.
    val loaded = ALL_TYPES.associate { ft ->
        val entries = runCatching {
            val arr = StorageRepository.executeToolJson(ft.listTool, "{}")
                .getOrNull()
                ?.let { json -> JSONObject(json).optJSONArray(ft.listKey) }
            parseFacts(arr, ft)
        }.getOrElse { emptyList() }
        ft.listTool to entries
    }

    // Compose state is written on the main thread, and clearing before putAll replaces the whole
    // map at once.
    withContext(Dispatchers.Main) {
        bloodTypeState.value = bt
        facts.clear()
        facts.putAll(loaded)
    }
}
