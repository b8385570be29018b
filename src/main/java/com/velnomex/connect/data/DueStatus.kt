package com.velnomex.connect.data

/**
 * Derived "is this regimen due / next / already taken" status for a regimen.
 */
sealed interface DueStatus {
    data class Overdue(val sinceMs: Long) : DueStatus
    object DueNow : DueStatus
    data class Upcoming(val nextMs: Long) : DueStatus
    /**
     * A null nextMs means no next dose time is given.
     */
    data class Taken(val nextMs: Long?) : DueStatus
    object Unscheduled : DueStatus
}
