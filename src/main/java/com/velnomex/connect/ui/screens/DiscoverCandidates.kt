/*
 * Runs a plugin's discovery and turns any thrown error into an empty candidate list.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.devices.Candidate
import com.velnomex.connect.data.devices.DevicePlugin

internal suspend fun discoverCandidates(plugin: DevicePlugin): List<Candidate> = try {
    plugin.discover()
} catch (_: Throwable) {
    emptyList()
}
