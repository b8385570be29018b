package com.velnomex.connect.data.devices

/** Whether a paired device should keep being polled. */
enum class LifecycleState {
    /** Device is live; keep polling. */
    Active,

    /** Device hit a terminal state; polling stops. */
    Terminal,

    /** Lifecycle isn't modelled or the signal is ambiguous. */
    Unknown,
}
