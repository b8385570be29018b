package com.velnomex.connect.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The in-app notification list (automations, emergency tests), newest last, kept as a JSON array
 * in private preferences. Every appended entry starts unread.
 */
object NotificationCenter {
    private const val KEY = "notifications_v1"

    /**
     * One notification. [groupLabel] is its title line and [caption] its body; [completed] is null
     * for an entry that is not a task.
     */
    data class NotificationEntry(
        val id: String,
        val at: Long,
        val groupLabel: String,
        val caption: String,
        val kind: String,
        val completed: Boolean? = null,
    )

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("ohd_notifications", Context.MODE_PRIVATE)

    private fun load(ctx: Context): JSONArray = JSONArray(prefs(ctx).getString(KEY, null) ?: "[]")

    @Synchronized
    fun append(ctx: Context, entry: NotificationEntry) {
        val arr = load(ctx).put(
            JSONObject().put("id", entry.id).put("at", entry.at).put("group_label", entry.groupLabel)
                .put("caption", entry.caption).put("kind", entry.kind).put("completed", entry.completed).put("read", false),
        )
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    /** Every entry, oldest first, each with whether it has been read. */
    fun entries(ctx: Context): List<Pair<NotificationEntry, Boolean>> = load(ctx).let { a ->
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            NotificationEntry(
                o.getString("id"), o.getLong("at"), o.getString("group_label"), o.getString("caption"), o.getString("kind"),
                if (o.isNull("completed")) null else o.optBoolean("completed"),
            ) to o.optBoolean("read")
        }
    }

    @Synchronized
    fun markAllRead(ctx: Context) {
        val arr = load(ctx)
        for (i in 0 until arr.length()) arr.getJSONObject(i).put("read", true)
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    fun unreadCount(ctx: Context): Int = load(ctx).let { a -> (0 until a.length()).count { !a.getJSONObject(it).optBoolean("read") } }
}
