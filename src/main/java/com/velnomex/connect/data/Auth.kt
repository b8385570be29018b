package com.velnomex.connect.data

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom

/**
 * App-private settings and secrets: the selected storage option and the storage URL stored for
 * each option, the self-session token, the storage identity key, a pending storage sign-in and
 * the Home favourites. Everything lives in one private SharedPreferences file.
 */
object Auth {
    private const val PREFS = "ohd_secure"

    fun securePrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadStorageOption(ctx: Context, default: String): String =
        securePrefs(ctx).getString("storage_option", null) ?: default

    fun saveStorageOption(ctx: Context, name: String) {
        securePrefs(ctx).edit().putString("storage_option", name).apply()
    }

    fun loadStorageUrl(ctx: Context, optionName: String): String? =
        securePrefs(ctx).getString("storage_url_$optionName", null)

    fun saveStorageUrl(ctx: Context, optionName: String, url: String) {
        securePrefs(ctx).edit().putString("storage_url_$optionName", url).apply()
    }

    fun getSelfSessionToken(ctx: Context): String? = securePrefs(ctx).getString("self_session_token", null)

    fun saveSelfSessionToken(ctx: Context, token: String) {
        securePrefs(ctx).edit().putString("self_session_token", token).apply()
    }

    fun clearSelfSessionToken(ctx: Context) {
        securePrefs(ctx).edit().remove("self_session_token").apply()
    }

    /** Remembers when storage was last opened successfully. */
    fun recordStorageOpened(ctx: Context) {
        securePrefs(ctx).edit().putLong("storage_opened_at_ms", System.currentTimeMillis()).apply()
    }

    /** Key of the on-device store: made once, on first start, and kept here. */
    fun storageKeyHex(ctx: Context): String =
        securePrefs(ctx).getString("storage_key_hex", null)
            ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
                .also { securePrefs(ctx).edit().putString("storage_key_hex", it).apply() }

    fun getStorageIdentityKey(ctx: Context): String? = securePrefs(ctx).getString("storage_identity_key", null)

    fun setStorageIdentityKey(ctx: Context, key: String) {
        securePrefs(ctx).edit().putString("storage_identity_key", key).apply()
    }

    /** Option and URL of a storage sign-in that has been started but not completed. */
    fun savePendingStorageSignIn(ctx: Context, optionName: String, storageUrl: String) {
        securePrefs(ctx).edit()
            .putString("pending_signin_option", optionName)
            .putString("pending_signin_url", storageUrl)
            .apply()
    }

    fun clearPendingStorageSignIn(ctx: Context) {
        securePrefs(ctx).edit().remove("pending_signin_option").remove("pending_signin_url").apply()
    }

    /** The Home favourites as stored JSON; null when none are stored. */
    fun homeFavouritesJson(ctx: Context): String? = securePrefs(ctx).getString("home_favourites", null)
}
