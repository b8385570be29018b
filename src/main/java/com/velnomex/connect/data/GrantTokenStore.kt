package com.velnomex.connect.data

import android.content.Context

/** Keeps the bearer token of each grant this device created, by grant ULID. */
object GrantTokenStore {
    fun save(ctx: Context, grantUlid: String, token: String) {
        Auth.securePrefs(ctx).edit().putString("grant_token_$grantUlid", token).apply()
    }
}
