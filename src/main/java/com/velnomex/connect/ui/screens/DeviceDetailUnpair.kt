/*
 * Shows an unpaired toast, then runs the caller's completion callback.
 */
package com.velnomex.connect.ui.screens

internal fun deviceDetailUnpair(
    onToast: (String) -> Unit,
    onUnpaired: () -> Unit,
) {
    onToast("Unpaired")
    onUnpaired()
}
