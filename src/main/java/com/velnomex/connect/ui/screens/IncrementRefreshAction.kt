package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

/**
 * Function-object wrapper around the "bump [refresh] by one" mutation.
 */
internal class IncrementRefreshAction(
    private val refresh: MutableState<Int>,
) {
    suspend operator fun invoke() {
        // Int addition wraps past Int.MAX_VALUE to a negative value, still a change.
        refresh.value = refresh.value + 1
    }
}
