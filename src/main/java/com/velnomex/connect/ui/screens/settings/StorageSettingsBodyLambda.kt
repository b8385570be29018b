package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer
import com.velnomex.connect.ui.screens._shared.StorageOption

// Re-invokes the storage settings body with its captured arguments.
internal class StorageSettingsBodyLambda(
    private val padding: PaddingValues,
    private val onBack: () -> Unit,
    private val onSignIn: () -> Unit,
    private val option: StorageOption,
    private val onSwitch: (StorageOption) -> Unit,
    private val onToast: (String) -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Captured fields pass through unchanged, so each call redraws the body with the same option
     * and callbacks; only p0 and p1 vary, forwarded as `$composer` and `$force`.
     */
    override operator fun invoke(p0: Composer?, p1: Int?) {
        storageSettingsBody(
            padding = this.padding,
            onBack = this.onBack,
            onSignIn = this.onSignIn,
            option = this.option,
            onSwitch = this.onSwitch,
            onToast = this.onToast,
            `$changed` = this.`$changed`,
            `$changed1` = this.`$changed1`,
            `$composer` = p0,
            `$force` = p1,
        )
    }
}
