package com.velnomex.connect.data.devices

/**
 * A device plugin operating over an opaque [Session]: [pair] binds a candidate to
 * credentials, [resume] rebuilds a session from stored material, [sync] fetches new
 * readings. [status] and [lifecycleState] have defaults.
 */
interface DevicePlugin {
    /**
     * Its id keys this plugin in DeviceRegistry and is read once at registration; a later plugin
     * with the same id replaces this one, so ids must differ across plugins.
     */
    fun descriptor(): DeviceDescriptor

    /** Find candidates. */
    suspend fun discover(): List<Candidate>

    /** Bind a candidate to credentials. */
    suspend fun pair(candidate: Candidate, credentials: Map<String, String>): Session?

    /** Rebuild a session from stored material. */
    suspend fun resume(session: Session): Session

    /** Fetch new readings. Empty list = nothing new. */
    suspend fun sync(session: Session): List<Reading>

    /** Current device state. */
    suspend fun status(session: Session): DeviceStatus = DeviceStatus()

    /** Tear down live resources. */
    suspend fun disconnect(session: Session)

    /** Where the account stands — [LifecycleState.Active] unless the plugin flags otherwise. */
    fun lifecycleState(session: Session): LifecycleState = LifecycleState.Active
}
