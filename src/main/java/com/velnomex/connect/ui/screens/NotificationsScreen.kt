package com.velnomex.connect.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.velnomex.connect.data.NotificationCenter
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.nav.OhdRoute
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The in-app notifications, newest first; the unread ones are marked "New" and become read once shown.
 * An automation's entry opens the automations, an emergency test's the emergency settings.
 */
@Composable
fun NotificationsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    navigateTo: (String) -> Unit,
) {
    val context = LocalContext.current
    val entries = remember { mutableStateOf<List<Pair<NotificationCenter.NotificationEntry, Boolean>>?>(null) }
    LaunchedEffect(Unit) {
        entries.value = withContext(Dispatchers.IO) {
            NotificationCenter.entries(context).also { NotificationCenter.markAllRead(context) }
        }.asReversed()
    }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Notifications", onBack = onBack)
        val list = entries.value ?: return@Column
        if (list.isEmpty()) {
            Box(Modifier.padding(16.dp)) { Text("No notifications", color = OhdColors.Muted) }
            return@Column
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            list.forEach { (entry, read) ->
                val route = when (entry.kind) {
                    "automation" -> OhdRoute.SettingsAutomations.route
                    "test" -> OhdRoute.OperatorEmergency.route
                    else -> null
                }
                OhdListItem(
                    primary = entry.groupLabel,
                    secondary = entry.caption,
                    trailing = if (read) fmtDate(entry.at) else "New",
                    onClick = route?.let { { navigateTo(it) } },
                )
                OhdDivider()
            }
        }
    }
}
