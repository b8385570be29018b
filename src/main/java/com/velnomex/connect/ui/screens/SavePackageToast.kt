package com.velnomex.connect.ui.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Shows the status toast after a package has been saved for a regimen.
 * A `"discarded"` status reports the package as removed.
 */
internal class SavePackageToast(
    private val scope: CoroutineScope,
    private val onToast: (String) -> Unit,
) {
    operator fun invoke(status: String) {
        // onToast runs in the scope's coroutine, so invoke may return first.
        scope.launch {
            // Only an exact, case-sensitive "discarded" reports removal; any other status shows
            // saved.
            onToast(if (status == "discarded") "Package removed" else "Package saved")
        }
    }
}
