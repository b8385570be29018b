package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hard-deletes the stored food and nutrition events at [target]'s timestamp, then reports the
 * outcome on the main thread.
 */
internal suspend fun deleteFoodEvents(
    target: FoodEntry,
    onToast: (String) -> Unit,
    name: String,
    refreshTick: MutableState<Int>,
) {
    // Start and end are both the entry's timestamp, so only the food and its nutrition events at
    // exactly that millisecond are removed.
    val deleted = StorageRepository.hardDeleteEventsInRange(target.timestampMs, target.timestampMs, listOf("ohd.food") + NUTRITION_EVENT_TYPES)
    // The outcome is reported on the main thread.
    withContext(Dispatchers.Main) {
        handleRemoveResult(deleted, onToast, name, refreshTick)
    }
}
