/*
 * Stand-in for a device driver app (the driver APKs are other programs): a pulse meter's driver that
 * answers the AIDL IOhdDeviceDriver as a driver's service would, from its own state: the readings
 * taken on the meter ([measure]), the devices paired with their PIN, and each session's cursor
 * (sync returns the readings newer than it). Under Robolectric, [install] lists it as a service for
 * PluginDiscovery's action and has the shadow application hand out this binder when the app binds
 * its component. The README names it.
 */
package stubs.driver

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import com.velnomex.connect.data.devices.aidl.PluginDiscovery
import com.velnomex.connect.deviceplugin.IOhdDeviceDriver
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows

class StandInDriver : IOhdDeviceDriver.Stub() {
    private val readings = mutableListOf<Pair<Long, Double>>()

    /** Paired device ids. */
    val paired: MutableSet<String> = mutableSetOf()

    /** The meter takes a pulse reading of [bpm] at [atMs]. */
    @Synchronized fun measure(atMs: Long, bpm: Double) { readings += atMs to bpm }

    fun install(app: Application) {
        val component = ComponentName(app.packageName, StandInDriver::class.java.name)
        val pm = Shadows.shadowOf(app.packageManager)
        pm.addServiceIfNotPresent(component)
        pm.addIntentFilterForService(component, IntentFilter(PluginDiscovery.ACTION_DEVICE_DRIVER))
        val shadowApp = Shadows.shadowOf(app)
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(component), component, this)
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    override fun descriptor(): String = JSONObject()
        .put("id", ID).put("name", "Stand-in pulse meter").put("role", "Source").put("transport", "Ble")
        .put("producesEventTypes", JSONArray().put("measurement.heart_rate"))
        .put("credentials", JSONArray().put(JSONObject().put("key", "pin").put("label", "PIN").put("kind", "Pin").put("required", true)))
        .put("config", JSONArray().put(JSONObject().put("key", "alarm").put("label", "Alarm").put("options", JSONArray().put("on").put("off"))))
        .toString()

    override fun discover(): String =
        JSONArray().put(JSONObject().put("id", DEVICE).put("label", "Pulse meter $DEVICE").put("address", "00:1A:7D:DA:71:13")).toString()

    @Synchronized override fun pair(candidateJson: String, credentialsJson: String): String {
        val candidate = JSONObject(candidateJson)
        require(candidate.getString("id") == DEVICE) { "No such device" }
        require(JSONObject(credentialsJson).optString("pin") == PIN) { "Wrong PIN" }
        paired += DEVICE
        return JSONObject().put("pluginId", ID).put("deviceId", DEVICE).put("label", candidate.optString("label"))
            .put("state", JSONObject()).toString()
    }

    override fun resume(sessionJson: String): String = sessionJson

    @Synchronized override fun sync(sessionJson: String): String {
        val session = JSONObject(sessionJson)
        if (session.getString("deviceId") !in paired) return "[]"
        val cursor = session.optString("cursor").toLongOrNull() ?: Long.MIN_VALUE
        val out = JSONArray()
        readings.filter { it.first > cursor }.forEach { (at, bpm) ->
            out.put(
                JSONObject().put("eventType", "measurement.heart_rate").put("timestampMs", at).put("sourceId", DEVICE)
                    .put("channels", JSONArray().put(JSONObject().put("path", "value").put("scalar", JSONObject().put("type", "real").put("value", bpm)))),
            )
        }
        return out.toString()
    }

    @Synchronized override fun status(sessionJson: String): String = JSONObject().put("battery", 87)
        .put("items", JSONArray().put(JSONObject().put("label", "Readings on meter").put("value", readings.size.toString())))
        .toString()

    @Synchronized override fun disconnect(sessionJson: String) {
        paired -= JSONObject(sessionJson).getString("deviceId")
    }

    companion object {
        const val ID = "standin.pulse"
        const val DEVICE = "PM-0042"
        const val PIN = "4711"
    }
}
