package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState

/**
 * After a member is removed, drop the editing context and bump refresh.
 */
internal fun clearEditingAndRefresh(
    editingState: MutableState<Member?>,
    refreshState: MutableState<Int>,
) {
    editingState.value = null
    // A fresh value makes any refresh-keyed reload run again.
    refreshState.value = refreshState.value + 1
}
