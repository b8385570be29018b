package com.velnomex.connect.data.devices.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.velnomex.connect.data.devices.DevicePlugin
import kotlinx.coroutines.CancellationException

/**
 * Discovers installed OHD device drivers: any service declaring an intent filter for
 * [ACTION_DEVICE_DRIVER] is treated as an installed driver.
 */
object PluginDiscovery {

  const val ACTION_DEVICE_DRIVER: String = "com.velnomex.connect.action.DEVICE_DRIVER"

  private const val TAG = "OhdPluginDiscovery"

  /**
   * Every service resolved for the device-driver action, queried with `GET_META_DATA`.
   * Entries without a service info are skipped.
   */
  fun installedServices(ctx: Context): List<ComponentName> {
    val intent = Intent(ACTION_DEVICE_DRIVER)
    val flags = PackageManager.GET_META_DATA
    return ctx.packageManager.queryIntentServices(intent, flags).mapNotNull { ri ->
      val si = ri.serviceInfo ?: return@mapNotNull null
      ComponentName(si.packageName, si.name)
    }
  }

  /**
   * Resolves every [installedServices] entry into a [DevicePlugin] by reading the driver's
   * descriptor over a binder connection. Drivers whose descriptor can't be fetched are
   * skipped (logged, not fatal); drivers whose descriptor parses to nothing are skipped
   * silently.
   */
  suspend fun discover(ctx: Context): List<DevicePlugin> = buildList {
    for (comp in installedServices(ctx)) {
      try {
        // descriptor() returns a JSON string; DriverJson parses it inside the binder call.
        val descriptor = AidlBinder.withDriver(ctx, comp) { driver -> DriverJson.descriptor(driver.descriptor()) }
        if (descriptor != null) add(AidlDevicePlugin(ctx, comp, descriptor))
      } catch (e: CancellationException) {
        throw e
      } catch (t: Throwable) {
        Log.w(TAG, "descriptor read failed for $comp", t)
      }
    }
  }
}
