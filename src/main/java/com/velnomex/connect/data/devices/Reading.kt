package com.velnomex.connect.data.devices

import com.velnomex.connect.data.EventChannelInput

/**
 * One sync reading, already typed as an event.
 *
 * @param eventType event-type identifier (e.g. `"blood-pressure"`).
 * @param channels typed channel inputs for the event.
 * @param timestampMs Unix milliseconds when the reading happened.
 * @param sourceId id of the originating device.
 */
data class Reading(
    val eventType: String,
    val channels: List<EventChannelInput>,
    val timestampMs: Long,
    val sourceId: String,
)
