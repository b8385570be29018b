/*
 * Reads the audit log once, off the main thread, and lists it newest first. Until the query
 * returns, the state is null and the column stays empty. A failed query shows its message in red
 * instead of rows. Each row shows the operation and channel, then the actor type with its grant
 * when there is one, and the formatted time.
 */
package com.velnomex.connect.ui.screens.audit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.AuditEntry
import com.velnomex.connect.data.AuditFilter
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.screens.fmtDate
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The store's audit log: every access, newest first, with who made it and what it touched. */
@Composable
fun AuditLogPlaceholderScreen() {
    // produceState has no keys here, so the query with a default AuditFilter runs once each time
    // the screen enters composition.
    val rows by produceState<Result<List<AuditEntry>>?>(null) {
        value = withContext(Dispatchers.IO) { StorageRepository.auditQuery(AuditFilter()) }
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // onFailure returns the same Result, so the chain goes on to getOrNull. That is null on
        // failure, so an error shows its text and draws no rows.
        rows?.onFailure { Text("Couldn't read the audit log: ${it.message}", Modifier.padding(16.dp), color = OhdColors.Red) }
            ?.getOrNull()?.sortedByDescending { it.tsMs }?.forEach { e ->
                OhdListItem(
                    primary = listOfNotNull(e.opKind, e.channel).joinToString(" · "),
                    secondary = e.grantUlid?.let { "${e.actorType} · grant $it" } ?: e.actorType,
                    trailing = fmtDate(e.tsMs),
                )
                OhdDivider()
            }
    }
}
