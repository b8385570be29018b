package com.velnomex.connect.data.devices.aidl

import android.content.ComponentName
import android.content.Context
import com.velnomex.connect.data.devices.Candidate
import com.velnomex.connect.data.devices.DeviceDescriptor
import com.velnomex.connect.data.devices.DevicePlugin
import com.velnomex.connect.data.devices.DeviceStatus
import com.velnomex.connect.data.devices.LifecycleState
import com.velnomex.connect.data.devices.Reading
import com.velnomex.connect.data.devices.Session

/**
 * Adapter that makes an installed driver APK act as a local
 * [DevicePlugin]. Every call opens a short-lived
 * [AidlBinder.withDriver] connection; when the driver is unavailable the
 * call falls back to an empty or default result.
 *
 * The returned [descriptor] is served from the cached value passed in,
 * so listing the plugin never has to bind the driver.
 */
class AidlDevicePlugin(
    private val ctx: Context,
    private val component: ComponentName,
    private val cached: DeviceDescriptor,
) : DevicePlugin {

    override fun descriptor(): DeviceDescriptor = cached

    override suspend fun discover(): List<Candidate> =
        AidlBinder.withDriver(ctx, component) { driver ->
            DriverJson.candidates(driver.discover())
        } ?: emptyList() // driver unavailable -> nothing discovered

    /**
     * Unlike the other calls, an unavailable driver makes this throw rather than fall back,
     * because no session can be made up; the message carries the cached plugin id.
     */
    override suspend fun pair(candidate: Candidate, credentials: Map<String, String>): Session =
        AidlBinder.withDriver(ctx, component) { driver ->
            DriverJson.session(
                driver.pair(
                    DriverJson.candidate(candidate),
                    DriverJson.creds(credentials),
                ),
            )
        } ?: throw IllegalStateException(
            "plugin ${cached.id} unavailable during pair",
        )

    /**
     * When the driver can't be reached, the caller gets back the same session it passed in, so the
     * existing session is kept unchanged.
     */
    override suspend fun resume(session: Session): Session =
        AidlBinder.withDriver(ctx, component) { driver ->
            DriverJson.session(driver.resume(DriverJson.session(session)))
        } ?: session

    override suspend fun sync(session: Session): List<Reading> =
        AidlBinder.withDriver(ctx, component) { driver ->
            DriverJson.readings(driver.sync(DriverJson.session(session)))
        } ?: emptyList()

    override suspend fun disconnect(session: Session) {
        // Any result of the driver call is discarded, so an unavailable driver makes disconnect a
        // silent no-op.
        AidlBinder.withDriver(ctx, component) { driver ->
            driver.disconnect(DriverJson.session(session))
        }
    }

    override fun lifecycleState(session: Session): LifecycleState {
        // The driver is not queried; sessions are always reported as active.
        return LifecycleState.Active
    }

    /**
     * An unreachable driver yields a default-constructed status rather than an error.
     */
    override suspend fun status(session: Session): DeviceStatus =
        AidlBinder.withDriver(ctx, component) { driver ->
            DriverJson.status(driver.status(DriverJson.session(session)))
        } ?: DeviceStatus()
}
