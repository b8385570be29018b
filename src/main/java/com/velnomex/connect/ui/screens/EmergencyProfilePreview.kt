package com.velnomex.connect.ui.screens

/**
 * Summary of the emergency profile for preview display.
 */
private data class EmergencyProfilePreview(
    val bloodType: String? = null,
    val allergies: List<String> = emptyList(),
    val conditions: List<String> = emptyList(),
    val medications: List<String> = emptyList(),
    val directives: List<String> = emptyList(),
)
