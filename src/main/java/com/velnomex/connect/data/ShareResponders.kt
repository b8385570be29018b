package com.velnomex.connect.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import uniffi.ohd_storage.ShareResponderHandle

/**
 * Relay bindings of shares: a share (grant) registered with a relay is reachable there under a
 * long-lived credential. Each binding is kept in the secure preferences as JSON under
 * `share_binding_<grant ulid>`. While a share is active its responder (started by [activate])
 * answers the grantees' requests that reach it through the relay.
 */
object ShareResponders {

    private val responders = ConcurrentHashMap<String, ShareResponderHandle>()

    /** A share's relay registration: the relay it lives on and the credential it answers with. */
    data class Binding(val relayOrigin: String, val longLivedCredential: String)

    /** The stored binding of [grantUlid], or null when the share is not on a relay. */
    fun binding(ctx: Context, grantUlid: String): Binding? =
        Auth.securePrefs(ctx).getString("share_binding_$grantUlid", null)?.let {
            val o = JSONObject(it)
            Binding(o.getString("relay_origin"), o.getString("long_lived_credential"))
        }

    /** `https://<host>`; a host entered with its scheme (e.g. a relay on this machine, `http://127.0.0.1:<port>`) stays as it is. */
    fun relayOriginForHost(host: String): String =
        host.trim().trimEnd('/').let { if ("://" in it) it else "https://$it" }

    /** The relay's tunnel, where a share's responder waits for the requests of its grantees. */
    fun relayTunnelUrlForHost(host: String): String = relayOriginForHost(host) + "/v1/tunnel"

    /** Registers the share [grantUlid] with the relay, starts its responder and stores the binding. */
    fun activate(
        ctx: Context,
        grantUlid: String,
        shareLabel: String,
        relayOrigin: String,
        relayTunnelUrl: String,
    ): Result<Binding> = runCatching {
        val key = StorageRepository.storageIdentityKey()
        val share = StorageRepository.registerRemoteShare(grantUlid, relayOrigin, key, shareLabel).getOrThrow()
        val handle = StorageRepository.startShareResponder(
            grantUlid, share, relayTunnelUrl, key, allowInsecureDev = relayTunnelUrl.startsWith("http://"),
        ).getOrThrow()
        responders.put(grantUlid, handle)?.stop()
        val json = JSONObject().put("relay_origin", relayOrigin).put("long_lived_credential", share.longLivedCredential)
        Auth.securePrefs(ctx).edit().putString("share_binding_$grantUlid", json.toString()).apply()
        Binding(relayOrigin, share.longLivedCredential)
    }

    /** Stops the share's responder and forgets its binding. */
    fun deactivate(ctx: Context, grantUlid: String) {
        responders.remove(grantUlid)?.stop()
        Auth.securePrefs(ctx).edit().remove("share_binding_$grantUlid").apply()
    }
}
