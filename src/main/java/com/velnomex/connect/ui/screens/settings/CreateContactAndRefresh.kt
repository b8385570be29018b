package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState

/**
 * Write a new contact, then bump the refresh counter so the contacts
 * list re-fetches.
 */
internal fun createContactAndRefresh(
    name: String,
    specialty: String,
    facility: String,
    phone: String,
    kind: String,
    affiliation: String,
    icon: String,
    color: String,
    refresh: MutableState<Int>,
) {
    createContact(
        name = name,
        specialty = specialty,
        facility = facility,
        phone = phone,
        kind = kind,
        affiliation = affiliation,
        icon = icon,
        color = color,
    )
    // Bumped only after createContact returns; if it throws, the counter stays unchanged and the
    // list is not re-fetched.
    refresh.value = refresh.value + 1
}
