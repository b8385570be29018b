package com.velnomex.connect.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import com.velnomex.connect.ui.screens._shared.StorageOption
import com.velnomex.connect.ui.screens._shared.StorageSignInResult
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

    /** An authorization request: the issuer, this app's client id and redirect, extra parameters. */
    data class Config(
        val issuer: String,
        val clientId: String,
        val redirectUri: String,
        val additionalParams: Map<String, String>,
    )

    /**
     * Looks up the issuer's authorization endpoint (OIDC discovery, off the main thread) and hands
     * the authorization request to [launcher]; the redirect comes back as its result, which
     * [completeSignIn] turns into a [StorageSignInResult]. [onError] runs on the main thread.
     */
    fun startAuthFlow(
        activity: ComponentActivity,
        launcher: ActivityResultLauncher<Intent>,
        config: Config,
        onError: (String) -> Unit,
    ) {
        Thread {
            runCatching {
                val discovery = JSONObject(http("${config.issuer.trimEnd('/')}/.well-known/openid-configuration", null))
                val uri = Uri.parse(discovery.getString("authorization_endpoint")).buildUpon()
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", config.clientId)
                    .appendQueryParameter("redirect_uri", config.redirectUri)
                    .appendQueryParameter("scope", "openid")
                config.additionalParams.forEach { (k, v) -> uri.appendQueryParameter(k, v) }
                Intent(Intent.ACTION_VIEW, uri.build())
            }.fold(
                onSuccess = { activity.runOnUiThread { launcher.launch(it) } },
                onFailure = { e -> activity.runOnUiThread { onError("Sign-in failed: ${e.message}") } },
            )
        }.start()
    }

    /**
     * Completes the storage sign-in that [startAuthFlow] started: trades the redirect's code at the
     * issuer's token endpoint, keeps the session token and the storage URL of the pending option.
     * Blocking.
     */
    fun completeSignIn(ctx: Context, result: ActivityResult): StorageSignInResult {
        val prefs = Auth.securePrefs(ctx)
        val option = StorageOption.entries.firstOrNull { it.name == prefs.getString("pending_signin_option", null) }
        val url = prefs.getString("pending_signin_url", null)
        Auth.clearPendingStorageSignIn(ctx)
        val redirect = result.data?.data
        val code = redirect?.getQueryParameter("code")
        if (option == null || url == null) return StorageSignInResult.Failure("No sign-in was started.")
        if (result.resultCode != Activity.RESULT_OK || code == null) {
            return StorageSignInResult.Failure(redirect?.getQueryParameter("error") ?: "Sign-in was cancelled.")
        }
        return runCatching {
            val discovery = JSONObject(http("${url.trim().trimEnd('/')}/.well-known/openid-configuration", null))
            val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
            val token = JSONObject(
                http(
                    discovery.getString("token_endpoint"),
                    "grant_type=authorization_code&code=${enc(code)}&client_id=${enc(CLIENT_ID)}" +
                        "&redirect_uri=${enc(redirect.buildUpon().clearQuery().build().toString())}",
                ),
            ).getString("access_token")
            Auth.saveStorageUrl(ctx, option.name, url.trim())
            Auth.saveSelfSessionToken(ctx, token)
            StorageSignInResult.Success(option, url.trim())
        }.getOrElse { StorageSignInResult.Failure("Sign-in failed: ${it.message}") }
    }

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
