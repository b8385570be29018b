package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.FormDef

/** Reset sheet state + bump refresh once an execute call returns. */
internal fun resetAfterExecute(
    formForState: MutableState<FormDef?>,
    chooserForState: MutableState<Section?>,
    editingState: MutableState<Member?>,
    refreshState: MutableState<Int>,
) {
    formForState.value = null
    chooserForState.value = null
    editingState.value = null
    // Incrementing gives a new value on every call, so anything keyed on refresh reruns.
    refreshState.value = refreshState.value + 1
}
