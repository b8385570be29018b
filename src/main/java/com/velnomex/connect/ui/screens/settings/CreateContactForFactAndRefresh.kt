package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.MutableState

/**
 * Write a contact over an existing one: the record carries the given
 * contact's `fact_id`, so that contact is replaced. After the write the
 * refresh counter is bumped so the list re-fetches.
 */
internal fun createContactForFactAndRefresh(
    name: String,
    specialty: String,
    facility: String,
    phone: String,
    kind: String,
    affiliation: String,
    icon: String,
    color: String,
    existing: Contact,
    refresh: MutableState<Int>,
) {
    // Only existing.factId is taken from existing; none of its other fields are passed to the new contact.
    createContact(
        name = name,
        specialty = specialty,
        facility = facility,
        phone = phone,
        kind = kind,
        affiliation = affiliation,
        icon = icon,
        color = color,
        factId = existing.factId,
    )
    // Skipped if createContact throws, so no re-fetch follows a failed write.
    refresh.value = refresh.value + 1
}
