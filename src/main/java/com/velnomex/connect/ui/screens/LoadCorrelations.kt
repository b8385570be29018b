/*
 * Fetches an event's two correlated child lists by delegating to loadCorrelatedChildren.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.OhdEvent

internal suspend inline fun loadCorrelations(
    original: OhdEvent,
): Pair<List<OhdEvent>, List<OhdEvent>> {
    return loadCorrelatedChildren(original)
}
