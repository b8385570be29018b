/*
 * Rebuilds the Food screen's state from three storage queries, and any failed query counts as an
 * empty list. Finish events give a set of closed correlation ids, and today's energy events give
 * calories per correlation id; both are used to turn each food event into an entry. Starts that
 * were never finished go to the in-progress list, the other entries stamped today go to today's
 * list, and both lists are sorted newest first.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.EventVisibility
import com.velnomex.connect.data.OhdEvent
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.TimeRange

/**
 * Reload the Food entry screen's in-progress + today's-finished lists from
 * storage, together with today's nutrition events. Mutates the three state
 * cells it's handed.
 *
 * Food and finish events are read from the start of yesterday; `ohd.food`
 * rows are queried with `EventVisibility.TopLevelOnly`. Calories are matched
 * to food entries by correlationId from today's `nutrition.energy_kcal` events.
 */
internal fun refreshFoodScreenData(
    todaysNutrition: MutableState<List<OhdEvent>>,
    inProgress: MutableState<List<InProgressFood>>,
    todaysFoods: MutableState<List<FoodEntry>>,
) {
    // Stepping one day (86,400,000 ms) back lets a food started yesterday but still open appear as
    // in progress.
    val dayMs = 24 * 60 * 60 * 1_000L
    val fromMs = rangeStartMs(TimeRange.Today) - dayMs
    val finishEvents =
        StorageRepository.queryEvents(
            EventFilter(
                fromMs = fromMs,
                eventTypesIn = listOf("food.consumption_finished"),
                limit = 200,
                visibility = EventVisibility.All,
            ),
        ).getOrNull().orEmpty()
    val finishedCids = finishEvents.mapNotNull { it.correlationId }.toSet()

    val events =
        StorageRepository.queryEvents(
            EventFilter(
                fromMs = fromMs,
                eventTypesIn = listOf("ohd.food"),
                limit = 200,
                visibility = EventVisibility.TopLevelOnly,
            ),
        ).getOrNull().orEmpty()

    todaysNutrition.value =
        StorageRepository.queryEvents(
            EventFilter(
                fromMs = rangeStartMs(TimeRange.Today),
                eventTypesIn = NUTRITION_EVENT_TYPES,
                limit = 5_000,
                visibility = EventVisibility.All,
            ),
        ).getOrNull().orEmpty()
    // Events missing a correlation id or value are dropped; with duplicate ids, toMap keeps the
    // last pair, so [(a,100),(a,150)] gives a→150.
    val kcalByCid =
        todaysNutrition.value
            .filter { it.eventType == "nutrition.energy_kcal" }
            .mapNotNull { ev -> ev.correlationId?.let { it to (ev.valueReal()?.toInt() ?: return@mapNotNull null) } }
            .toMap()

    val all = events.mapNotNull { it.toFoodEntry(kcalByCid) }
    // A start with a null correlation id always stays here, and its id becomes an empty string.
    inProgress.value =
        all
            .filter { it.state == "started" && (it.correlationId == null || it.correlationId !in finishedCids) }
            .map { InProgressFood(it.correlationId ?: "", it.name, it.timestampMs, it.grams?.toDouble()) }
            .sortedByDescending { it.startedAtMs }
    todaysFoods.value =
        all.filter {
            // This negates the in-progress test, so an entry lands in at most one list.
            it.timestampMs >= rangeStartMs(TimeRange.Today) &&
                !(it.state == "started" && (it.correlationId == null || it.correlationId !in finishedCids))
        }.sortedByDescending { it.timestampMs }
}
