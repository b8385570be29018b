package com.velnomex.connect.ui.screens

import androidx.compose.runtime.MutableState
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Side-effecty pull from the storage layer for the encounter composer screen.
 * Mutates [headerState] + [membersState] from the calling coroutine —
 * but routes the writes through [Dispatchers.Main].
 */
internal suspend fun loadCaseTimeline(
    caseId: String,
    headerState: MutableState<Header?>,
    membersState: MutableState<List<Member>>,
) {
    // Failures from either storage call become null here, so a missing case falls back to "visit"
    // and the current time instead of aborting.
    val detail = StorageRepository.getCase(caseId).getOrNull()
    val timelineJson = StorageRepository
        .executeToolJson(
            "get_case_timeline",
            JSONObject().put("case_ulid", caseId).toString(),
        )
        .getOrNull()
    val (nextHeader, nextMembers) = parseTimeline(
        timelineJson,
        detail?.caseType ?: "visit",
        detail?.startedAtMs ?: System.currentTimeMillis(),
    )
    // State is written only after both storage calls finish, and both values are set in a single
    // main-thread block.
    withContext(Dispatchers.Main) {
        headerState.value = nextHeader
        membersState.value = nextMembers
    }
}
