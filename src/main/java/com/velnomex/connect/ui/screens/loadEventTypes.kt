package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EventFilter
import com.velnomex.connect.data.StorageRepository

/** List the names of the recorded event types, or an empty list on failure. */
internal suspend fun loadEventTypes(): List<String> =
    StorageRepository.listEventTypes(EventFilter()).getOrNull()?.map { it.eventType }.orEmpty()
