package com.velnomex.connect.data

/** A whole-store export file under `<filesDir>/exports`. */
data class ExportRecord(val absolutePath: String, val createdAtMs: Long, val sizeBytes: Long)
