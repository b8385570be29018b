package com.velnomex.connect.data

/**
 * Trigger kinds: threshold (numeric crossing), schedule (cron-like),
 * correlate (sequence within a window), event (single-event pattern).
 * Unknown stands for a trigger that is none of these.
 */
sealed interface Trigger {

    /**
     * Threshold: e.g. "HR > 100". [metric] + [op] + [value] compose the
     * predicate.
     */
    data class Threshold(val metric: String, val op: String, val value: Double) : Trigger

    /** Schedule: cron-like expression e.g. "0 8 * * *". */
    data class ScheduleT(val expr: String) : Trigger

    /**
     * Correlate: `a` then `b` within `windowMs` milliseconds.
     */
    data class Correlate(val a: String, val b: String, val windowMs: Long) : Trigger

    /** Event: single-event match by event type name. */
    data class Event(val type: String) : Trigger

    /** Unknown trigger kind. */
    object Unknown : Trigger
}
