package com.velnomex.connect.data

import android.content.Context
import org.json.JSONArray

/**
 * Dedup store for reminder keys that have already been handled.
 *
 * Stored as a JSON array of strings in the secure preferences under
 * key `reminders_dedup_v1`. Capped at [MAX] entries; when over the cap,
 * only the last [MAX] entries in the set's iteration order are kept.
 */
object RemindersDedup {
    private const val MAX = 256

    fun load(ctx: Context): Set<String> {
        // A missing key means nothing has been handled yet, so every reminder key counts as new.
        val raw = Auth.securePrefs(ctx).getString("reminders_dedup_v1", null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Throwable) {
            // Any corrupt or non-string entry drops the whole set, so already-handled keys may be
            // handled again.
            emptySet()
        }
    }

    fun save(ctx: Context, set: Set<String>) {
        // takeLast keeps the tail in iteration order. With 300 entries, the first 44 are dropped
        // and 256 remain.
        val capped = if (set.size <= MAX) set else set.toList().takeLast(MAX).toSet()
        val arr = JSONArray()
        capped.forEach { arr.put(it) }
        Auth.securePrefs(ctx).edit().putString("reminders_dedup_v1", arr.toString()).apply()
    }
}
