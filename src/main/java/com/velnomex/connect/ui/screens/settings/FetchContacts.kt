package com.velnomex.connect.ui.screens.settings

/**
 * Fetch every contact for the contacts list.
 */
internal fun fetchContacts(): List<Contact> = loadContacts()
