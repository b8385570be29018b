package com.velnomex.connect.ui.screens

/** Who prescribed a medication, with details. */
internal data class PrescribedBy(val who: String, val detail: String)
