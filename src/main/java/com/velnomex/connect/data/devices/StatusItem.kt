package com.velnomex.connect.data.devices

/** One labelled line of a device's status, as its driver reports it. */
data class StatusItem(val label: String, val value: String)
