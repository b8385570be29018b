package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.OhdEvent

/**
 * Correlated child events, split into nutrition and composition groups.
 */
internal data class CorrelatedChildren(
    val nutrition: List<OhdEvent>,
    val composition: List<OhdEvent>,
)
