package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState

/** Bump the refresh tick so the health profile is read again. */
internal fun bumpRefreshTick(refreshTick: MutableState<Int>) {
    // Only the change matters; past Int.MAX_VALUE this wraps but still changes.
    refreshTick.value += 1
}
