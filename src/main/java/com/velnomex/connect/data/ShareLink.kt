package com.velnomex.connect.data

import java.net.URLEncoder

/**
 * Parsed share deep-link. Three shapes are supported:
 *
 *   - **Remote path**:
 *
 *         ohd://share/<rendezvous_id>?token=<token>&pin=<pin>&relay=<host>
 *
 *     [rendezvousId] is the path segment after `share/`; [token] is in the
 *     query; `pin` and `relay` are optional.
 *
 *   - **Cloud-direct path**:
 *
 *         ohd://share/cloud?endpoint=<storage_url>&token=<token>
 *
 *     `endpoint` is the URL-encoded storage URL.
 *
 *   - **Short-token path**:
 *
 *         ohd://grant/<token>
 *
 *     [pinSpki], [relayHost] and [cloudEndpoint] are null.
 */
data class ShareLink(
    /** Rendezvous id from the URL path. Null on the short-token and cloud-direct paths. */
    val rendezvousId: String?,
    /** Bearer token. */
    val token: String,
    /** SHA-256 of the leaf cert SPKI (hex). */
    val pinSpki: String?,
    /** Relay host hint. */
    val relayHost: String?,
    /** Direct storage-server URL when this is a cloud-direct grant. */
    val cloudEndpoint: String? = null,
) {
    /** True iff this link carries a rendezvous id. */
    val hasRemoteAccess: Boolean get() = rendezvousId != null

    /** True iff this is a cloud-direct share. */
    val isCloudDirect: Boolean get() = cloudEndpoint != null

    /**
     * Reconstruct the canonical `ohd://share/<rid>?token=…[&pin=…][&relay=…]`
     * (or the cloud-direct or short-token variant, depending on shape) for
     * paste-back / display purposes. Not guaranteed byte-identical to the input.
     */
    fun canonicalUrl(): String = when {
        // Cloud-direct is checked first, so a link with both an endpoint and a rendezvous id
        // renders in cloud form.
        isCloudDirect -> {
            // Round-trip back to `ohd://share/cloud?…`.
            val ep = URLEncoder.encode(cloudEndpoint!!, "UTF-8")
            "ohd://share/cloud?endpoint=$ep&token=$token"
        }
        hasRemoteAccess -> {
            // Pin and relay are appended only when present, always with pin before relay. Values
            // are inserted without encoding.
            val pinPart = pinSpki?.let { "&pin=$it" }.orEmpty()
            val relayPart = relayHost?.let { "&relay=$it" }.orEmpty()
            "ohd://share/$rendezvousId?token=$token$pinPart$relayPart"
        }
        else -> "ohd://grant/$token"
    }

    /**
     * HTTPS fallback suitable for QR / "open in browser" use, in the form
     * `https://<relay>/share/<rid>#token=…&pin=…`. Returns null unless the
     * link has both a rendezvous id and a relay host.
     */
    fun httpsMirrorUrl(): String? {
        // Both parts are required because the relay host becomes the HTTPS authority.
        if (!hasRemoteAccess || relayHost == null) return null
        // The relay is not repeated in the fragment. Browsers never send the fragment to the
        // server, so the token stays off the request.
        val pinPart = pinSpki?.let { "&pin=$it" }.orEmpty()
        // Token and pin travel in the URL fragment.
        return "https://$relayHost/share/$rendezvousId#token=$token$pinPart"
    }

    /**
     * forInPersonGrant leaves every optional field null, so canonicalUrl yields the short-token
     * form and httpsMirrorUrl returns null.
     */
    companion object {
        const val DEFAULT_RELAY_HOST = "relay.example"

        /** Share link for an in-person grant: carries only the token. */
        fun forInPersonGrant(token: String): ShareLink =
            ShareLink(
                rendezvousId = null,
                token = token,
                pinSpki = null,
                relayHost = null,
            )
    }
}
