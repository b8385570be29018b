package com.velnomex.connect.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.GrantSummary
import com.velnomex.connect.data.PendingSummary
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The two panes of [GrantsScreenContent]. */
internal enum class GrantsSubTab { Active, Pending }

@Composable
internal fun SubTabBar(current: GrantsSubTab, onSelect: (GrantsSubTab) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GrantsSubTab.entries.forEach { tab -> FilterChip(selected = tab == current, onClick = { onSelect(tab) }, label = { Text(tab.name) }) }
    }
}

/** The grants not yet revoked, each with Revoke; [onChanged] gets the grant's ulid and no reason. */
@Composable
internal fun ActivePane(grants: List<GrantSummary>, error: String?, onChanged: (String, String?) -> Unit) {
    Column {
        error?.let { Text(it, color = OhdColors.Red) }
        grants.filter { it.revokedAtMs == null }.forEach { g ->
            OhdListItem(primary = g.granteeLabel, secondary = g.purpose ?: g.granteeKind)
            OhdButton(label = "Revoke", onClick = { onChanged(g.ulid, null) }, variant = OhdButtonVariant.Destructive)
        }
    }
}

/** The writes waiting for the user's approval. */
@Composable
internal fun PendingPane(contentPadding: PaddingValues) {
    val pending by produceState<List<PendingSummary>>(emptyList()) {
        value = withContext(Dispatchers.IO) { StorageRepository.listPending() }.getOrDefault(emptyList())
    }
    Column(Modifier.padding(contentPadding)) {
        if (pending.isEmpty()) Text("Nothing waiting", color = OhdColors.Muted)
        pending.forEach { p -> OhdListItem(primary = p.event.eventType, secondary = "grant ${p.grantUlid}") }
    }
}
