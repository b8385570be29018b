/*
 * Lays out nine navigation callbacks as rows in two sections on a SettingsPage. Each row only
 * calls its callback, so this screen starts nothing itself, not even the backup.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader

/** Settings ▸ Access: who can see the data (shares, approvals, cases, audit, emergency) and how it is kept. */
@Composable
fun AccessSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onOpenSharesList: () -> Unit,
    onOpenPendingQueue: () -> Unit,
    onOpenCases: () -> Unit,
    onOpenAuditLog: () -> Unit,
    onOpenEmergencyConfig: () -> Unit,
    onOpenExport: () -> Unit,
    onManageSocialRecovery: () -> Unit,
    onSetBackupNow: () -> Unit,
    onOpenLinkedIdentities: () -> Unit,
) {
    SettingsPage("Access", contentPadding, onBack) {
        OhdSectionHeader(title = "Sharing")
        // Rows are drawn in list order. Each pairs a label with its callback and is followed by a
        // divider, including the last row of the section.
        listOf(
            "Shares" to onOpenSharesList, "Pending approvals" to onOpenPendingQueue, "Cases" to onOpenCases,
            "Audit log" to onOpenAuditLog, "Emergency access" to onOpenEmergencyConfig,
        ).forEach { (label, open) -> OhdListItem(primary = label, onClick = open); OhdDivider() }
        OhdSectionHeader(title = "Your data")
        // "Back up now" is a plain callback like the others; whatever it runs is decided by the
        // caller.
        listOf(
            "Export" to onOpenExport, "Social recovery" to onManageSocialRecovery, "Back up now" to onSetBackupNow,
            "Linked identities" to onOpenLinkedIdentities,
        ).forEach { (label, open) -> OhdListItem(primary = label, onClick = open); OhdDivider() }
    }
}
