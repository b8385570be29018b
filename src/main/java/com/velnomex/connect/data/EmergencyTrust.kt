package com.velnomex.connect.data

import android.content.Context
import android.util.Base64
import java.security.MessageDigest

/**
 * Trust-root helpers for the emergency feature.
 *
 * The bundled default-root cert ships as the asset [DEFAULT_ROOT_ASSET];
 * other trust roots carry their own PEM.
 */
object EmergencyTrust {

    /** Logical id assigned to the bundled default root. */
    const val DEFAULT_ROOT_ID: String = "ohd_default"

    /** Asset path under `assets/` for the default root PEM. */
    const val DEFAULT_ROOT_ASSET: String = "emergency_default_root.pem"

    /**
     * Load the bundled default-root PEM. Returns `null` if the asset is
     * missing or can't be read.
     */
    fun defaultRootPem(ctx: Context): String? = runCatching {
        // Any failure to open or read the asset, not only a missing file, yields null.
        ctx.assets.open(DEFAULT_ROOT_ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()

    /**
     * Given the configured trust-root entries, return their PEM strings.
     * The default-root entry (id == DEFAULT_ROOT_ID) resolves to the bundled
     * asset PEM; other entries use their own non-blank `publicKeyPem`.
     */
    fun activeRootPems(ctx: Context, cfg: EmergencyConfig): List<String> =
        cfg.trustRoots.mapNotNull { root ->
            if (root.id == DEFAULT_ROOT_ID) defaultRootPem(ctx)
            else root.publicKeyPem?.takeIf { it.isNotBlank() }
        }

    /** A trust root as the settings list it; a [pinned] root cannot be removed. */
    data class Root(val id: String, val label: String, val pinned: Boolean, val pem: String)

    /**
     * The trust roots to list: the bundled OHD project root first (pinned), then the other
     * configured roots that carry a PEM.
     */
    fun ohdProjectRooted(ctx: Context, roots: List<EmergencyConfig.TrustRoot>): List<Root> {
        val label = roots.firstOrNull { it.id == DEFAULT_ROOT_ID }?.label ?: "OHD project root"
        return listOfNotNull(defaultRootPem(ctx)?.let { Root(DEFAULT_ROOT_ID, label, true, it) }) +
            roots.filter { it.id != DEFAULT_ROOT_ID }.mapNotNull { r ->
                r.publicKeyPem?.takeIf { it.isNotBlank() }?.let { Root(r.id, r.label, !r.removable, it) }
            }
    }

    /**
     * Short fingerprint of a PEM certificate: the first 8 bytes of the
     * SHA-256 of its DER bytes, as colon-separated hex followed by "…".
     * Returns an empty string on parse failure.
     */
    fun fingerprint(pem: String): String = runCatching {
        // Only the first CERTIFICATE block is hashed when the PEM holds several.
        val body = pem
            .substringAfter("-----BEGIN CERTIFICATE-----")
            .substringBefore("-----END CERTIFICATE-----")
            .filterNot { it.isWhitespace() }
        val der = Base64.decode(body, Base64.DEFAULT)
        val sha = MessageDigest.getInstance("SHA-256").digest(der)
        // Eight bytes give eight uppercase hex pairs joined by seven colons, for example
        // "AB:CD:EF:01:23:45:67:89…", which is 23 characters plus the ellipsis.
        sha.take(8).joinToString(":") { "%02X".format(it) } + "…"
    }.getOrDefault("")

    /**
     * Detect whether a PEM body looks like a CERTIFICATE block.
     */
    fun looksLikeCert(pem: String): Boolean =
        pem.contains("-----BEGIN CERTIFICATE-----") &&
            pem.contains("-----END CERTIFICATE-----")
}
