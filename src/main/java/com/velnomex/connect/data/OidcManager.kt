package com.velnomex.connect.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * OIDC client of the storage sign-in: the storage URL is the issuer.
 *
 * All calls are blocking and must run off the main thread.
 */
object OidcManager {

    private const val CLIENT_ID = "ohd-connect-android"

    /**
     * Best-effort sign-out from [issuerUrl]: looks up the issuer's `revocation_endpoint` through
     * OIDC discovery and revokes the stored self-session token there (RFC 7009). Does nothing when
     * no token is stored or the issuer names no revocation endpoint; throws on an HTTP failure.
     */
    fun signOut(ctx: Context, issuerUrl: String) {
        val token = Auth.getSelfSessionToken(ctx) ?: return
        val discovery = JSONObject(http("${issuerUrl.trim().trimEnd('/')}/.well-known/openid-configuration", null))
        val endpoint = discovery.optString("revocation_endpoint").ifEmpty { return }
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
        http(endpoint, "token=${enc(token)}&token_type_hint=access_token&client_id=${enc(CLIENT_ID)}")
    }

    /** GET, or a form POST when [form] is given; returns the body of a 2xx response. */
    private fun http(url: String, form: String?): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        try {
            if (form != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("$url → HTTP $code")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
