package com.velnomex.connect.ui.screens

/** One timestamped scalar value. */
private data class ScalarPoint(val timestampMs: Long, val value: Double)
