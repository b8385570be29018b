package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.AuditEntry
import com.velnomex.connect.data.GrantSummary
import com.velnomex.connect.data.ShareLink
import com.velnomex.connect.data.ShareResponders
import com.velnomex.connect.data.ShareRow
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdCard
import com.velnomex.connect.ui.components.OhdField
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdToggle
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.screens.shares.ScopeEditor
import com.velnomex.connect.ui.screens.shares.groupEventTypes
import com.velnomex.connect.ui.screens.shares.rememberScopeState
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdMono
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One share: its scope and the accesses made through it, with revoke, re-issue and scope editing.
 * The id `emergency` shows the emergency profile, which is configured in the Emergency settings.
 */
@Composable
fun ShareDetailScreen(
    shareId: String,
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onJumpToEmergency: () -> Unit,
    onToast: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isEmergency = shareId == "emergency"
    val share = remember { mutableStateOf<ShareRow?>(null) }
    val emergencyGrantUlid = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val audit = remember { mutableStateOf<List<AuditEntry>>(emptyList()) }
    val refreshTick = remember { mutableStateOf(0) }
    val showRevoke = remember { mutableStateOf(false) }
    val reissuedToken = remember { mutableStateOf<String?>(null) }
    val editScopeGrant = remember { mutableStateOf<GrantSummary?>(null) }

    LaunchedEffect(refreshTick.value) {
        withContext(Dispatchers.IO) { loadShareDetail(isEmergency, shareId, share, emergencyGrantUlid, error, audit) }
    }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = share.value?.label ?: "Share", onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
            error.value?.let { Text(it, color = OhdColors.Red, fontSize = 13.sp, fontFamily = OhdBody, modifier = Modifier.padding(16.dp)) }
            val row = share.value
            val grant = row?.grant
            if (row != null && isEmergency) {
                OhdCard {
                    Text("Emergency profile · ${if (row.active) "on" else "off"}", color = OhdColors.Ink, fontSize = 14.sp, fontFamily = OhdBody)
                    Text(
                        emergencyGrantUlid.value?.let { "Emergency grant $it" } ?: "No active emergency grant.",
                        color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody,
                    )
                }
                OhdButton("Emergency settings", onJumpToEmergency, Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            }
            if (grant != null) {
                OhdCard {
                    val status = when {
                        grant.revokedAtMs != null -> "revoked ${stamp(grant.revokedAtMs)}"
                        !row.active -> "paused"
                        else -> "active"
                    }
                    Text("${row.kind.label} · $status", color = OhdColors.Ink, fontSize = 14.sp, fontFamily = OhdBody)
                    Text("Created ${stamp(grant.createdAtMs)}" + (grant.expiresAtMs?.let { " · expires ${stamp(it)}" } ?: ""), color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
                    Text("Reads: ${grant.readEventTypes.joinToString().ifEmpty { "nothing" }}", color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
                    Text("Writes: ${grant.writeEventTypes.joinToString().ifEmpty { "nothing" }}", color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
                    if (grant.deniedSensitivityClasses.isNotEmpty()) {
                        Text("Hidden: ${grant.deniedSensitivityClasses.joinToString()}", color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
                    }
                }
            }
            // A live grant, or on the emergency row the live emergency grant, can be reached through a relay.
            val remoteUlid = if (isEmergency) emergencyGrantUlid.value else grant?.ulid?.takeIf { grant.revokedAtMs == null }
            if (row != null) {
                val remote = remember(remoteUlid) { mutableStateOf(remoteUlid?.let { ShareResponders.binding(context, it) }) }
                val remoteBusy = remember { mutableStateOf(false) }
                val relayHost = remember { mutableStateOf(ShareLink.DEFAULT_RELAY_HOST) }
                if (remoteUlid != null) {
                    OhdCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Remote access", color = OhdColors.Ink, fontSize = 14.sp, fontFamily = OhdBody, modifier = Modifier.weight(1f))
                            OhdToggle(remote.value != null) { on ->
                                if (!remoteBusy.value) {
                                    remoteBusy.value = true
                                    scope.launch(Dispatchers.Main) {
                                        if (on) activateRemoteAccess(context, remoteUlid, row.label, relayHost.value, remoteBusy, onToast, remote)
                                        else disableRemoteAccess(onToast, context, remoteUlid, remoteBusy, remote)
                                    }
                                }
                            }
                        }
                        remote.value?.let { Text("Through ${it.relayOrigin}", color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody) }
                            ?: OhdField("Relay host", relayHost.value, { relayHost.value = it })
                    }
                }
            }
            if (grant != null) {
                reissuedToken.value?.let { token ->
                    SelectionContainer {
                        Text(ShareLink.forInPersonGrant(token).canonicalUrl(), color = OhdColors.Ink, fontSize = 13.sp, fontFamily = OhdMono, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                    }
                }
                if (grant.revokedAtMs == null) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OhdButton("Edit scope", { editScopeGrant.value = grant }, Modifier.weight(1f), OhdButtonVariant.Ghost)
                        OhdButton("Re-issue", { scope.launch(Dispatchers.IO) { reissueShare(grant, context, onToast, reissuedToken, refreshTick) } }, Modifier.weight(1f), OhdButtonVariant.Ghost)
                        OhdButton("Revoke", { showRevoke.value = true }, Modifier.weight(1f), OhdButtonVariant.Destructive)
                    }
                }
            }
            if (!isEmergency) {
                OhdSectionHeader("ACCESS LOG")
                if (audit.value.isEmpty()) {
                    Text("No access yet.", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = OhdBody, modifier = Modifier.padding(horizontal = 16.dp))
                }
                audit.value.forEach { a -> OhdListItem(primary = a.opKind, secondary = a.channel, trailing = stamp(a.tsMs)) }
            }
        }
    }

    if (showRevoke.value) {
        AlertDialog(
            onDismissRequest = { showRevoke.value = false },
            title = { Text("Revoke this share?") },
            text = { Text("They lose access at once. This can't be undone.") },
            confirmButton = { TextButton({ scope.launch(Dispatchers.IO) { revokeShare(shareId, onToast, onBack, showRevoke) } }) { Text("Revoke") } },
            dismissButton = { TextButton({ showRevoke.value = false }) { Text("Cancel") } },
        )
    }

    editScopeGrant.value?.let { g ->
        val eventTypes = remember { mutableStateOf<List<String>>(emptyList()) }
        LaunchedEffect(Unit) { eventTypes.value = withContext(Dispatchers.IO) { loadEventTypes() } }
        val state = rememberScopeState(
            readTypes = g.readEventTypes.toSet(),
            allowWrite = g.writeEventTypes.isNotEmpty(),
            deniedSensitive = g.deniedSensitivityClasses.toSet(),
            autoAllow = g.autoApproveEventTypes.isNotEmpty(),
            // Days left, rounded up, so the edited share keeps its expiry.
            expiryDays = g.expiresAtMs?.let { ((it - System.currentTimeMillis() + 86_399_999L) / 86_400_000L).toInt() },
        )
        AlertDialog(
            onDismissRequest = { editScopeGrant.value = null },
            title = { Text("Edit scope") },
            text = {
                Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                    // The catalogue also lists the grant's own types, recorded or not.
                    ScopeEditor(groupEventTypes((eventTypes.value + g.readEventTypes).distinct()), state)
                }
            },
            confirmButton = {
                TextButton({
                    val input = state.toGrantInput(g.granteeLabel, g.granteeKind, g.purpose, System.currentTimeMillis())
                    scope.launch(Dispatchers.IO) { saveEditedScope(g, input, context, onToast, onBack, editScopeGrant) }
                }) { Text("Save") }
            },
            dismissButton = { TextButton({ editScopeGrant.value = null }) { Text("Cancel") } },
        )
    }
}

private fun stamp(ms: Long): String = SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(Date(ms))
