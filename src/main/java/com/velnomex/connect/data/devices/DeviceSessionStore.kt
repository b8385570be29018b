/*
 * Stores device sessions as one JSON array string under a single key in Auth.securePrefs. Each
 * change reads the whole list through all, edits it in memory, and writes it all back through
 * save. put replaces any session with the same pluginId and deviceId. Stored data that cannot be
 * parsed is deleted and read as an empty list.
 */
package com.velnomex.connect.data.devices

import android.content.Context
import android.util.Log

import com.velnomex.connect.data.Auth

import org.json.JSONArray
import org.json.JSONObject

object DeviceSessionStore {
    private const val KEY = "device_sessions_v1"
    private const val TAG = "OhdDeviceSessions"

    fun all(ctx: Context): List<Session> {
        val raw = Auth.securePrefs(ctx).getString(KEY, null) ?: return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { toSession(arr.getJSONObject(it)) }
        }.getOrElse { failure ->
            Log.w(TAG, "session store parse failed; resetting", failure)
            // Removing the unreadable value means the next read finds no key and returns an empty
            // list without logging the failure again.
            Auth.securePrefs(ctx).edit().remove(KEY).apply()
            emptyList()
        }
    }

    fun put(ctx: Context, session: Session) {
        // Filtering before appending replaces an earlier session for the same pluginId and
        // deviceId and puts the new one at the end of the list.
        val next = all(ctx)
            .filterNot { it.pluginId == session.pluginId && it.deviceId == session.deviceId } + session
        save(ctx, next)
    }

    fun remove(ctx: Context, pluginId: String, deviceId: String) {
        save(ctx, all(ctx).filterNot { it.pluginId == pluginId && it.deviceId == deviceId })
    }

    /**
     * Overwrites the stored array with the full list; apply() commits the edit in the background.
     */
    private fun save(ctx: Context, sessions: List<Session>) {
        val arr = JSONArray()
        sessions.forEach { arr.put(toJson(it)) }
        Auth.securePrefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    private fun toJson(session: Session): JSONObject =
        JSONObject().apply {
            put("pluginId", session.pluginId)
            put("deviceId", session.deviceId)
            put("label", session.label)
            // A null cursor leaves out the key, and toSession turns a missing key back into null.
            session.cursor?.let { put("cursor", it) }
            put("state", JSONObject(session.state))
        }

    private fun toSession(obj: JSONObject): Session {
        val stateObj = obj.optJSONObject("state") ?: JSONObject()
        return Session(
            pluginId = obj.getString("pluginId"),
            deviceId = obj.getString("deviceId"),
            label = obj.optString("label", ""),
            cursor = if (obj.has("cursor")) obj.optString("cursor") else null,
            state = stateObj.keys().asSequence().associateWith { stateObj.optString(it, "") },
        )
    }
}
