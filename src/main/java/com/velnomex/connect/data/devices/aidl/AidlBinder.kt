package com.velnomex.connect.data.devices.aidl

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.velnomex.connect.deviceplugin.IOhdDeviceDriver
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Connect-side `bindService` helper for `com.velnomex.connect.deviceplugin`.
 *
 * A bound service whose `onBind(Intent)` returns null is reported through
 * `onNullBinding(ComponentName)` on the `ServiceConnection`.
 *
 * `withDriver` overrides `onNullBinding` explicitly, **resumes the suspending
 * coroutine with `null`** in that branch, then unbinds in a `finally`. Wrapped
 * in a 10-second `withTimeout` so a misbehaving plugin can't pin Connect's UI
 * indefinitely.
 */
object AidlBinder {
    private const val BIND_TIMEOUT_MS = 10_000L

    /**
     * Bind to [component], run [block] with the resulting `IOhdDeviceDriver`,
     * and unbind in `finally`. Returns `null` if:
     *  - the bind failed (`bindService` returned `false`),
     *  - the plugin's `onBind(Intent)` returned `null` (`onNullBinding`).
     *
     * If the connection does not complete within 10 seconds, `withTimeout`
     * throws a `TimeoutCancellationException`.
     *
     * Callers MUST handle the `null` branch — it is **not** an exception path.
     */
    suspend fun <T> withDriver(
        ctx: Context,
        component: ComponentName,
        block: suspend (IOhdDeviceDriver) -> T,
    ): T? {
        var conn: ServiceConnection? = null
        return try {
            // The timeout covers only the connection; block below runs without a time limit.
            val driver = withTimeout(BIND_TIMEOUT_MS) {
                suspendCancellableCoroutine<IOhdDeviceDriver?> { cont ->
                    val c = object : ServiceConnection {
                        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                            // Only the first callback resumes; a second resume would throw, and a
                            // cancelled continuation needs no result.
                            if (cont.isActive) {
                                cont.resume(IOhdDeviceDriver.Stub.asInterface(binder))
                            }
                        }

                        override fun onServiceDisconnected(name: ComponentName) {
                            // No-op.
                        }

                        override fun onNullBinding(name: ComponentName?) {
                            // The bound service returned null from onBind:
                            // resume with null and let the finally block tear
                            // down the (unused) binding.
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                    // Stored before bindService so the finally block can unbind even when the bind
                    // fails or the timeout cancels before any callback.
                    conn = c
                    val intent = Intent().setComponent(component)
                    val ok = ctx.bindService(intent, c, Context.BIND_AUTO_CREATE)
                    if (!ok) {
                        if (cont.isActive) cont.resume(null)
                    }
                }
            } ?: return null
            // The binding stays open until block returns or throws.
            block(driver)
        } finally {
            // unbindService throws if the connection was never registered, for example after
            // bindService returned false.
            conn?.let { c ->
                runCatching { ctx.unbindService(c) }
            }
        }
    }
}
