package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hard-deletes the stored events at [target]'s timestamp, then reports the
 * outcome on the main thread.
 */
internal suspend fun deleteFoodEvents(
    target: FoodEntry,
    onToast: (String) -> Unit,
    name: String,
    refreshTick: MutableState<Int>,
) {
    // Start and end are both the entry's timestamp, so only events at exactly that millisecond are
    // removed.
    val deleted = StorageRepository.hardDeleteEventsInRange(target.timestampMs, target.timestampMs)
    // The outcome is reported on the main thread.
    withContext(Dispatchers.Main) {
        showDeleteOutcome(deleted, onToast, name, refreshTick)
    }
}
