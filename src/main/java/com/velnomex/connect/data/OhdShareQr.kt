package com.velnomex.connect.data

import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Parser/builder for the `ohd-share:v1?…` URL scheme. Keys: party, kind, types,
 * write, auto, sensitive, expiry. Robust to extra fields. A malformed URL returns
 * null safely (no throw).
 */
object OhdShareQr {

    private const val PREFIX = "ohd-share:v1"

    /** Parse an `ohd-share:v1?…` URL. Returns null if it isn't a share URL or is malformed. */
    fun parse(text: String): ShareQrData? {
        val t = text.trim()
        if (!t.startsWith(PREFIX)) return null
        val query = t.substringAfter('?', "")
        if (query.isEmpty()) return null
        val p = query.split('&').mapNotNull { kv ->
            val i = kv.indexOf('=')
            // Pairs without '=' or with an empty key are dropped; an empty value is kept. On
            // duplicate keys, toMap keeps the last one.
            if (i <= 0) null else dec(kv.substring(0, i)) to dec(kv.substring(i + 1))
        }.toMap()
        val party = p["party"]?.takeIf { it.isNotBlank() } ?: return null
        return ShareQrData(
            party = party,
            kind = if (p["kind"] == "org") "org" else "user",
            readTypes = p["types"]?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList(),
            allowWrite = p["write"] == "1",
            autoAllow = p["auto"] == "1",
            allowedSensitive = p["sensitive"]?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList(),
            expiryDays = p["expiry"]?.toIntOrNull(),
        )
    }

    /**
     * Build the `ohd-share:v1?…` URL. Empty list fields are omitted.
     */
    fun build(d: ShareQrData): String {
        // Kind is written unencoded; parse reads any value other than "org" as "user".
        val sb = StringBuilder("$PREFIX?party=${enc(d.party)}&kind=${d.kind}")
        // The comma joining the list is percent-encoded as %2C, and dec restores it before parse
        // splits on commas.
        if (d.readTypes.isNotEmpty()) sb.append("&types=${enc(d.readTypes.joinToString(","))}")
        if (d.allowWrite) sb.append("&write=1")
        if (d.autoAllow) sb.append("&auto=1")
        if (d.allowedSensitive.isNotEmpty()) sb.append("&sensitive=${enc(d.allowedSensitive.joinToString(","))}")
        d.expiryDays?.let { sb.append("&expiry=$it") }
        return sb.toString()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /**
     * A malformed percent escape falls back to the raw text, so parse never throws on bad input.
     */
    private fun dec(s: String) = try {
        URLDecoder.decode(s, "UTF-8")
    } catch (e: Throwable) {
        s
    }
}
