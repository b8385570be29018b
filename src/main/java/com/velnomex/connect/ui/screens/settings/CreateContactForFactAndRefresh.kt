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
    step: Contact,
    refresh: MutableState<Int>,
) {
    // Only step.factId is taken from step; none of its other fields are passed to the new contact.
    createContact(
        name = name,
        specialty = specialty,
        facility = facility,
        phone = phone,
        kind = kind,
        affiliation = affiliation,
        icon = icon,
        color = color,
        factId = step.factId,
    )
    // Skipped if createContact throws, so no re-fetch follows a failed write.
    refresh.value = refresh.value + 1
}
