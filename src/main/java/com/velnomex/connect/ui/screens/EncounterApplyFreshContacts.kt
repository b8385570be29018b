package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.ui.screens.settings.Contact

/**
 * Applies the [fresh] contact list and, if one with [name] now exists,
 * selects it. Skipping is turned on when no contact was selected.
 */
internal fun applyFreshContacts(
    fresh: List<Contact>,
    contacts: MutableState<List<Contact>>,
    name: String,
    picked: MutableState<Contact?>,
    skip: MutableState<Boolean>,
) {
    contacts.value = fresh
    // With duplicate names the last matching contact wins; no match leaves the selection null and
    // turns skipping on.
    val match = fresh.lastOrNull { it.name == name }
    picked.value = match
    skip.value = picked.value == null
}
