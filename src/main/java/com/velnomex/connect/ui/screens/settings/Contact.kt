package com.velnomex.connect.ui.screens.settings

/** One contact loaded from storage. */
data class Contact(
    val factId: String,
    val name: String,
    val specialty: String,
    val facility: String,
    val phone: String,
    /** Contact kind; defaults to "person". */
    val kind: String = "person",
    /** Affiliation of the contact; empty when unset. */
    val affiliation: String = "",
    val icon: String = "heart",
    val color: String = "#DB2777",
)
