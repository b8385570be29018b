/*
 * Creates a contact, reloads the whole list and applies it on the main dispatcher, where the new
 * entry is picked by name.
 */
package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.ui.screens.settings.Contact
import com.velnomex.connect.ui.screens.settings.createContact
import com.velnomex.connect.ui.screens.settings.loadContacts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Creates the contact, reloads the list and applies it on the main dispatcher. */
internal suspend fun createAndPickContact(
    name: String,
    specialty: String,
    facility: String,
    phone: String,
    kind: String,
    contacts: MutableState<List<Contact>>,
    picked: MutableState<Contact?>,
    skip: MutableState<Boolean>,
) {
    createContact(name, specialty, facility, phone, kind)
    val fresh = loadContacts()
    // State writes switch to Main; with duplicate names applyFreshContacts picks the last match,
    // and skip turns on when none matches.
    withContext(Dispatchers.Main) { applyFreshContacts(fresh, contacts, name, picked, skip) }
}
