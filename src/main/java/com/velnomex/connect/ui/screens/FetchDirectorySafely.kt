/*
 * Downloads the plugin directory JSON array and maps each object to a DirEntry;
 * fetchDirectorySafely returns an empty list on any failure.
 */
package com.velnomex.connect.ui.screens

import java.io.BufferedReader
import java.net.URL
import org.json.JSONArray

internal suspend fun fetchDirectorySafely(): List<DirEntry> = try {
    fetchDirectory()
} catch (_: Throwable) {
    emptyList()
}

private fun fetchDirectory(): List<DirEntry> {
    val text = URL("https://driver-directory.example/plugins.json").openStream()
        .bufferedReader().use(BufferedReader::readText)
    val arr = JSONArray(text)
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // A missing name falls back to the id, and other missing fields default to empty text or
        // false.
        DirEntry(
            id = o.optString("id"),
            name = o.optString("name", o.optString("id")),
            description = o.optString("description", ""),
            verified = o.optBoolean("verified", false),
            installUrl = o.optString("installUrl", ""),
        )
    }
}
