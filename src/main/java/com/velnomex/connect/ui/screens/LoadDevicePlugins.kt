package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.data.devices.DeviceRegistry
import com.velnomex.connect.data.devices.aidl.PluginDiscovery

internal suspend fun loadDevicePlugins(ctx: Context): List<DevicePlugin> {
    val vendors = DeviceRegistry.all()
    val installed = PluginDiscovery.discover(ctx)
    // Registry vendors come first, then discovered plugins; a discovered plugin with a registry id is listed once.
    return (vendors + installed).distinctBy { it.descriptor().id }
}
