package com.velnomex.connect.ui.screens._shared

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.velnomex.connect.data.Auth
import com.velnomex.connect.data.OidcManager

/**
 * Starts the OIDC sign-in flow for a storage destination.
 *
 * For OHD Cloud the `provider` hint is passed to the authorization request.
 */
class StorageAuthLauncher(
    private val activity: ComponentActivity,
    private val launcher: ActivityResultLauncher<Intent>,
    private val onError: (String) -> Unit,
) {
    /**
     * The pending marker is saved before the flow starts, and here it is cleared only when
     * startAuthFlow reports an error.
     */
    fun launch(option: StorageOption, storageUrl: String) {
        // Persist the pending selection before launching the OIDC redirect.
        Auth.savePendingStorageSignIn(activity, option.name, storageUrl)
        // The issuer is the trimmed URL, while the pending record keeps storageUrl as given.
        OidcManager.startAuthFlow(
            activity = activity,
            launcher = launcher,
            config = OidcManager.Config(
                issuer = storageUrl.trim(),
                clientId = "ohd-connect-android",
                redirectUri = "com.velnomex.connect:/oidc-callback",
                additionalParams = if (option == StorageOption.OhdCloud) {
                    // Only OhdCloud sends the provider hint; other options send no extra
                    // parameters.
                    mapOf("provider" to "ohd_account")
                } else {
                    emptyMap()
                },
            ),
            onError = { msg ->
                // The flow failed: clear the pending marker.
                Auth.clearPendingStorageSignIn(activity)
                onError(msg)
            },
        )
    }
}
