/*
 * Converts between JSON text and the device model types for data passed to and from an
 * out-of-process driver. The parsing functions turn a driver's JSON into descriptors, status,
 * candidates, sessions and readings. The serializing functions (candidate, creds and
 * session(Session)) build JSON to send back. Optional fields fall back to defaults through enumOr,
 * toStringList and optString. Required keys are read with getString, getLong or getJSONObject,
 * which throw JSONException when the key is absent. The object holds no state, so its functions
 * can be called in any order.
 */
package com.velnomex.connect.data.devices.aidl

import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.OhdScalar
import com.velnomex.connect.data.devices.Calibration
import com.velnomex.connect.data.devices.Candidate
import com.velnomex.connect.data.devices.ConfigField
import com.velnomex.connect.data.devices.CredentialField
import com.velnomex.connect.data.devices.CredentialKind
import com.velnomex.connect.data.devices.DeviceDescriptor
import com.velnomex.connect.data.devices.DeviceRole
import com.velnomex.connect.data.devices.DeviceStatus
import com.velnomex.connect.data.devices.DeviceTransport
import com.velnomex.connect.data.devices.Reading
import com.velnomex.connect.data.devices.Session
import com.velnomex.connect.data.devices.StatusItem
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON <-> [com.velnomex.connect.data.devices] model translation for data crossing the
 * out-of-process driver boundary.
 */
object DriverJson {

    // --- descriptor ---------------------------------------------------------

    fun descriptor(json: String): DeviceDescriptor {
        // Unknown or missing role, transport, calibration and kind names fall back to Source, Ble,
        // Calibrated and Text. A credential or config label that is absent defaults to its key,
        // and an empty barcodeHint is stored as null.
        val o = JSONObject(json)
        return DeviceDescriptor(
            id = o.getString("id"),
            name = o.getString("name"),
            role = enumOr(o.optString("role"), DeviceRole.Source),
            transport = enumOr(o.optString("transport"), DeviceTransport.Ble),
            producesEventTypes = o.optJSONArray("producesEventTypes").toStringList(),
            calibration = enumOr(o.optString("calibration"), Calibration.Calibrated),
            credentials = o.optJSONArray("credentials")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { c ->
                    CredentialField(
                        key = c.getString("key"),
                        label = c.optString("label", c.getString("key")),
                        kind = enumOr(c.optString("kind"), CredentialKind.Text),
                        barcodeHint = c.optString("barcodeHint", "").ifEmpty { null },
                        required = c.optBoolean("required", false),
                    )
                }
            } ?: emptyList(),
            config = o.optJSONArray("config")?.let { a ->
                (0 until a.length()).map { a.getJSONObject(it) }.map { c ->
                    ConfigField(
                        key = c.getString("key"),
                        label = c.optString("label", c.getString("key")),
                        kind = enumOr(c.optString("kind"), CredentialKind.Text),
                        options = c.optJSONArray("options").toStringList(),
                    )
                }
            } ?: emptyList(),
        )
    }

    // --- status -------------------------------------------------------------

    fun status(json: String): DeviceStatus {
        val o = JSONObject(json)
        // An absent items array gives an empty list. Entries that are not objects are dropped by
        // mapNotNull instead of failing the whole status.
        val items = o.optJSONArray("items") ?: JSONArray()
        // battery and expiresAtMs are null only when the key is absent. A present key whose value
        // can't be read as a number yields optInt's or optLong's default of 0.
        return DeviceStatus(
            battery = if (o.has("battery")) o.optInt("battery") else null,
            expiresAtMs = if (o.has("expiresAtMs")) o.optLong("expiresAtMs") else null,
            items = (0 until items.length()).mapNotNull { i ->
                items.optJSONObject(i)?.let { StatusItem(it.optString("label", ""), it.optString("value", "")) }
            },
        )
    }

    // --- candidates / selection --------------------------------------------

    fun candidates(json: String): List<Candidate> {
        val a = JSONArray(json)
        return (0 until a.length()).map { a.getJSONObject(it) }.map {
            // The label defaults to the id, and a missing or empty address becomes null. This
            // matches candidate(), which leaves address out when it is null.
            Candidate(it.getString("id"), it.optString("label", it.getString("id")), it.optString("address","").ifEmpty { null })
        }
    }

    fun candidate(c: Candidate): String = JSONObject().apply {
        // address is written only when non-null, so parsing the result back restores a null
        // address.
        put("id", c.id); put("label", c.label); c.address?.let { put("address", it) }
    }.toString()

    /**
     * Each credential entry becomes one string member of a single flat object.
     */
    fun creds(map: Map<String, String>): String = JSONObject(map).toString()

    // --- sessions / channels / readings -------------------------------------

    fun session(s: Session): String = JSONObject().apply {
        put("pluginId", s.pluginId); put("deviceId", s.deviceId); put("label", s.label)
        // cursor is left out when null, and session(json) checks has("cursor") so the null
        // survives a round trip.
        s.cursor?.let { put("cursor", it) }
        put("state", JSONObject(s.state))
    }.toString()

    fun session(json: String): Session {
        val o = JSONObject(json)
        // A missing state object becomes an empty map. Every state value is read with optString,
        // so non-string values come back as their string form.
        val state = o.optJSONObject("state") ?: JSONObject()
        return Session(
            pluginId = o.getString("pluginId"),
            deviceId = o.getString("deviceId"),
            label = o.optString("label", ""),
            cursor = if (o.has("cursor")) o.optString("cursor") else null,
            state = state.keys().asSequence().associateWith { state.optString(it, "") },
        )
    }

    /**
     * Any type other than the four listed falls through to Text. For example,
     * {"type":"date","value":"x"} becomes Text("x"). "int" reads a Long, while "enum" reads an Int
     * ordinal.
     */
    private fun scalar(o: JSONObject): OhdScalar = when (o.getString("type")) {
        "int" -> OhdScalar.Int(o.getLong("value"))
        "real" -> OhdScalar.Real(o.getDouble("value"))
        "bool" -> OhdScalar.Bool(o.getBoolean("value"))
        "enum" -> OhdScalar.EnumOrdinal(o.getInt("value"))
        else -> OhdScalar.Text(o.getString("value"))
    }

    fun readings(json: String): List<Reading> {
        val a = JSONArray(json)
        return (0 until a.length()).mapNotNull { i ->
            val r = a.optJSONObject(i) ?: return@mapNotNull null
            val chans = r.optJSONArray("channels") ?: JSONArray()
            Reading(
                eventType = r.getString("eventType"),
                channels = (0 until chans.length()).map { chans.getJSONObject(it) }.map {
                    EventChannelInput(it.getString("path"), scalar(it.getJSONObject("scalar")))
                },
                timestampMs = r.getLong("timestampMs"),
                sourceId = r.getString("sourceId"),
            )
        }
    }

    // --- helpers ------------------------------------------------------------

    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /**
     * Matching ignores case, so "ble" and "BLE" both resolve to the same constant. A name that
     * matches no constant, including optString's result for a missing key, returns fallback.
     */
    private inline fun <reified E : Enum<E>> enumOr(name: String, fallback: E): E =
        enumValues<E>().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: fallback
}
