package com.velnomex.connect.data

import android.content.Context
import android.content.SharedPreferences

/**
 * `SharedPreferences` store for the few values the Health Connect bridge
 * persists across app restarts: the changes token for the next incremental
 * sync and the last sync time.
 */
internal object HealthConnectPrefs {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("ohd_health_connect", Context.MODE_PRIVATE)

    /** Latest changes token cached during a previous sync, or `null` if none. */
    fun changesToken(ctx: Context): String? =
        prefs(ctx).getString(KEY_CHANGES_TOKEN, null)?.takeIf { it.isNotEmpty() }

    fun setChangesToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString(KEY_CHANGES_TOKEN, token).apply()
    }

    /** Drop the persisted changes token. */
    fun clearChangesToken(ctx: Context) {
        prefs(ctx).edit().remove(KEY_CHANGES_TOKEN).apply()
    }

    /** Last sync timestamp (ms since epoch), or `null` if not set. */
    fun lastSyncMs(ctx: Context): Long? =
        prefs(ctx).getLong(KEY_LAST_SYNC_MS, 0L).takeIf { it > 0L }

    fun setLastSyncMs(ctx: Context, ms: Long) {
        prefs(ctx).edit().putLong(KEY_LAST_SYNC_MS, ms).apply()
    }

    private const val KEY_CHANGES_TOKEN = "health_connect_changes_token"
    private const val KEY_LAST_SYNC_MS = "health_connect_last_sync_ms"
}
