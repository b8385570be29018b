package com.velnomex.connect.data

import android.content.Context
import org.json.JSONObject

/**
 * Relay bindings of shares: a share (grant) registered with a relay is reachable there under a
 * long-lived credential. Each binding is kept in the secure preferences as JSON under
 * `share_binding_<grant ulid>`.
 */
object ShareResponders {

    /** A share's relay registration: the relay it lives on and the credential it answers with. */
    data class Binding(val relayOrigin: String, val longLivedCredential: String)

    /** The stored binding of [grantUlid], or null when the share is not on a relay. */
    fun binding(ctx: Context, grantUlid: String): Binding? =
        Auth.securePrefs(ctx).getString("share_binding_$grantUlid", null)?.let {
            val o = JSONObject(it)
            Binding(o.getString("relay_origin"), o.getString("long_lived_credential"))
        }
}
