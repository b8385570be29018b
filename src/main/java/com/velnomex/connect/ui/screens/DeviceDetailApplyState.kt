/*
 * Copies a loaded session, plugin and status into the screen's Compose state holders, and builds
 * the editable config map from the plugin descriptor's fields.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.data.devices.DeviceStatus
import com.velnomex.connect.data.devices.Session

internal fun deviceDetailApplyState(
    session: Session?,
    plugin: DevicePlugin?,
    status: DeviceStatus?,
    sessionState: MutableState<Session?>,
    pluginState: MutableState<DevicePlugin?>,
    statusState: MutableState<DeviceStatus?>,
    configState: MutableState<Map<String, String>>,
    loadingState: MutableState<Boolean>,
) {
    sessionState.value = session
    pluginState.value = plugin
    statusState.value = status
    // Each config field takes its stored session value, or an empty string if none is stored.
    configState.value =
        if (plugin == null || plugin.descriptor().config.isEmpty()) {
            emptyMap()
        } else {
            plugin.descriptor().config.associate { f ->
                f.key to (session?.state?.get(f.key) ?: "")
            }
        }
    // Loading is cleared only after every other holder is set.
    loadingState.value = false
}
