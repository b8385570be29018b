package com.velnomex.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.GrantSummary
import com.velnomex.connect.data.StorageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The Grants tab body proper: header, Active / Pending tab bar and the
 * selected pane. [refreshTick] is bumped after an action in the Active
 * pane.
 */
@Composable
internal fun GrantsScreenContent(
    contentPadding: PaddingValues,
    fabPadding: PaddingValues,
    scope: CoroutineScope,
    sub: MutableState<GrantsSubTab>,
    grants: MutableState<List<GrantSummary>>,
    error: MutableState<String?>,
    refreshTick: MutableState<Int>,
) {
    // The paddings stack: content insets, then FAB clearance, then the 16/12 dp inner margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .padding(fabPadding)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top header.
        Text(
            text = "Grants",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = "Who can read or write your data, under what scope, for how long.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(12.dp))

        // Active / Pending tab bar.
        SubTabBar(
            current = sub.value,
            onSelect = { sub.value = it },
        )
        Spacer(Modifier.height(12.dp))

        when (sub.value) {
            GrantsSubTab.Active -> ActivePane(
                grants = grants.value,
                error = error.value,
                onChanged = { ulid: String, reason: String? ->
                    // Run the action off the main thread, then bump the
                    // refresh tick so the list reloads.
                    scope.launch(Dispatchers.IO) {
                        // Runs on the IO dispatcher; a failure is shown as the pane's error.
                        StorageRepository.revokeGrant(ulid, reason)
                            .onFailure { error.value = "Couldn't revoke: ${it.message}" }
                            // The tick is bumped only after a revoke that worked, so a reload
                            // keyed on it runs after the revoke.
                            .onSuccess { refreshTick.value += 1 }
                    }
                },
            )
            // Zero padding because this Column already applies the content, FAB and margin
            // padding.
            GrantsSubTab.Pending -> PendingPane(PaddingValues(0.dp))
        }
    }
}
