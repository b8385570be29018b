/*
 * Finds a device's stored session, its plugin and its current status, then hands them to
 * deviceDetailApplyState. The lookups and the status query run on the caller's coroutine context,
 * and only the state writes switch to Dispatchers.Main.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.data.devices.DeviceRegistry
import com.velnomex.connect.data.devices.DeviceSessionStore
import com.velnomex.connect.data.devices.DeviceStatus
import com.velnomex.connect.data.devices.Session
import com.velnomex.connect.data.devices.aidl.PluginDiscovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deviceDetailLoader(
    context: Context,
    pluginId: String,
    deviceId: String,
    sessionState: MutableState<Session?>,
    pluginState: MutableState<DevicePlugin?>,
    statusState: MutableState<DeviceStatus?>,
    configState: MutableState<Map<String, String>>,
    loadingState: MutableState<Boolean>,
) {
    // Takes the first stored session matching both ids, or null if none matches.
    val session =
        DeviceSessionStore.all(context)
            .firstOrNull { it.pluginId == pluginId && it.deviceId == deviceId }
    // Built-in plugins first, then plugins found through discovery.
    val plugin =
        DeviceRegistry.byId(pluginId)
            ?: PluginDiscovery.discover(context).firstOrNull { it.descriptor().id == pluginId }
    // A failed status query falls back to an empty status.
    val status =
        if (plugin == null || session == null) {
            DeviceStatus()
        } else {
            runCatching { plugin.status(session) }.getOrDefault(DeviceStatus())
        }
    // The Compose state holders are written on the main thread.
    withContext(Dispatchers.Main) {
        deviceDetailApplyState(
            session,
            plugin,
            status,
            sessionState,
            pluginState,
            statusState,
            configState,
            loadingState,
        )
    }
}
