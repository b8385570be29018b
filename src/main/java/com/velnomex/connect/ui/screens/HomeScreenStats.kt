/*
 * Keeps the home screen's event, source and unread-notification counts current by polling in a
 * loop that ends only when the calling coroutine is cancelled, writing into state the caller owns.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.NotificationCenter
import com.velnomex.connect.ui.components.TimeRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Refreshes the home-screen counters every 5 seconds; the counting runs on the IO dispatcher.
 */
internal suspend fun collectHomeStats(
    range: MutableState<TimeRange>,
    eventCount: MutableLongState,
    sourceCount: MutableLongState,
    ctx: Context,
    unreadNotifications: MutableState<Int>,
) {
    while (true) {
        val (events, sources) = withContext(Dispatchers.IO) {
            // The range is read again on each pass, so a new selection shows within one interval.
            val from = rangeStartMs(range.value)
            countEventsSince(from) to countSourcesSince(from)
        }
        // These writes run after withContext returns, back on the caller's dispatcher.
        eventCount.longValue = events
        sourceCount.longValue = sources
        unreadNotifications.value =
            withContext(Dispatchers.IO) { NotificationCenter.unreadCount(ctx) }
        delay(5_000L)
    }
}
