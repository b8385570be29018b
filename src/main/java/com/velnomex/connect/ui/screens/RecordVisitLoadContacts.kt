/*
 * Supplies the visit-recording screen with contacts by delegating to the settings loader.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.ui.screens.settings.Contact
import com.velnomex.connect.ui.screens.settings.loadContacts

internal suspend fun loadRecordVisitContacts(): List<Contact> = loadContacts()
