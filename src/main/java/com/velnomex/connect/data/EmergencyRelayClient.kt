package com.velnomex.connect.data

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Client for the relay's emergency-decision HTTP/JSON API.
 *
 * Two paths:
 *  - **Pull** ([fetchDetail]): fetches the detail record for a request id.
 *  - **Approve / Reject** ([approve] / [reject]): submits the user's decision
 *    to the relay.
 *
 * All calls are blocking and must run off the main thread.
 */
object EmergencyRelayClient {

    private const val TAG = "EmergencyRelay"

    /** A relay request detail record. */
    data class RequestDetail(
        val requestId: String,
        /** Defaults to `waiting` when the relay omits it. */
        val state: String,
        val responderLabel: String?,
        val facility: String?,
        val patientLabel: String?,
        /** `null` when the relay sends no signed request. */
        val signedRequest: String?,
        val createdAtMs: Long,
        val expiresAtMs: Long,
    )

    /**
     * Pull the full request detail for [requestId] from the relay.
     *
     * Returns `null` on a non-2xx response or on any failure (logged).
     *
     * NOT on the main thread.
     */
    fun fetchDetail(relayOrigin: String, requestId: String): RequestDetail? = runCatching {
        /**
         * Because runCatching is inline, this return exits fetchDetail itself: a non-2xx response
         * yields null without a log entry, while transport errors throw and are logged below.
         */
        val body = get("$relayOrigin/v1/emergency/request/$requestId/detail") ?: return null
        val json = JSONObject(body)
        /**
         * Absent or empty text fields map to null, and absent timestamps map to 0, so callers must
         * treat 0 as "unknown".
         */
        RequestDetail(
            requestId = json.optString("request_id", requestId),
            state = json.optString("state", "waiting"),
            responderLabel = json.optString("responder_label", "").takeIf { it.isNotEmpty() },
            facility = json.optString("facility", "").takeIf { it.isNotEmpty() },
            patientLabel = json.optString("patient_label", "").takeIf { it.isNotEmpty() },
            signedRequest = json.optString("signed_request", "").takeIf { it.isNotEmpty() },
            createdAtMs = json.optLong("created_at_ms", 0),
            expiresAtMs = json.optLong("expires_at_ms", 0),
        )
    }.onFailure { Log.w(TAG, "fetchDetail failed", it) }.getOrNull()

    /**
     * Submit an APPROVE decision for [requestId] to the relay.
     *
     * Returns true on 2xx; false on any non-2xx OR transport failure.
     */
    fun approve(relayOrigin: String, requestId: String, credential: String): Boolean =
        decide("$relayOrigin/v1/emergency/approve", requestId, credential, reason = null)

    /**
     * Submit a REJECT decision for [requestId] to the relay.
     *
     * [reason] is optional; it is left out of the payload when null.
     */
    fun reject(
        relayOrigin: String,
        requestId: String,
        credential: String,
        reason: String? = null,
    ): Boolean =
        decide("$relayOrigin/v1/emergency/reject", requestId, credential, reason = reason)

    // ------------------------------------------------------------------
    // Internals — HTTP plumbing
    // ------------------------------------------------------------------

    private fun decide(url: String, requestId: String, credential: String, reason: String?): Boolean =
        runCatching {
            // The reason key is left out entirely, not sent as null, when no reason is given.
            val body = JSONObject().apply {
                put("request_id", requestId)
                put("long_lived_credential", credential)
                if (reason != null) put("reason", reason)
            }.toString()
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                // Each timeout is 15 s, so one call can block for about 30 s in total.
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("Content-Type", "application/json")
            }
            // The body must be fully written and the stream closed before responseCode is read,
            // because reading the code completes the exchange.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            conn.disconnect()
            // Only non-2xx codes are logged here. Exceptions, including timeouts, reach onFailure
            // and become false.
            if (code !in 200..299) Log.w(TAG, "decide $url → HTTP $code")
            code in 200..299
        }.onFailure { Log.w(TAG, "decide failed", it) }.getOrDefault(false)

    ///
    /// Returns the response body as a UTF-8 string; null on any non-2xx
    /// response; throws on transport failure.
    private fun get(url: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        // The finally block disconnects on every exit path, including the early null return and a
        // failed body read.
        try {
            val code = conn.responseCode
            if (code !in 200..299) return null
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
