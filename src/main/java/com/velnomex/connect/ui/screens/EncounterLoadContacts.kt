package com.velnomex.connect.ui.screens

import com.velnomex.connect.ui.screens.settings.Contact
import com.velnomex.connect.ui.screens.settings.loadContacts

/** Loads the saved contacts for the encounter setup screen. */
internal fun loadContactsForEncounter(): List<Contact> = loadContacts()
