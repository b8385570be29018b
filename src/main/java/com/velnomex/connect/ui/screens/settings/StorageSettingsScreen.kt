/*
 * Lets the user choose where data is stored and manage the remote account. StorageSettingsScreen
 * owns the chosen option, the URL dialog and the sign-in result. A remote choice opens the dialog
 * prefilled with a stored or default URL, and confirming launches StorageAuthLauncher. The outcome
 * arrives through MainActivity's storageSignInResult state, which a LaunchedEffect consumes and
 * then clears. storageSettingsBody rebuilds its remote-mode and identity state whenever option
 * changes, and it runs sign-out and remote deletion in coroutines. storageOptionItem draws one
 * selectable row.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.BuildConfig
import com.velnomex.connect.MainActivity
import com.velnomex.connect.data.Auth
import com.velnomex.connect.data.SessionState
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdCard
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdField
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.screens._shared.StorageAuthLauncher
import com.velnomex.connect.ui.screens._shared.StorageOption
import com.velnomex.connect.ui.screens._shared.StorageSignInResult
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings → Storage: where the data lives (this device, OHD Cloud or a self-hosted storage
 * server), the identity of the open store, sign-in to a remote option (its storage URL is asked
 * for, then the OIDC flow runs through MainActivity's launcher), sign out back to this device and
 * deleting the data kept on the remote storage.
 */
@Composable
fun StorageSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    onPickContinuousMetrics: () -> Unit,
    onToast: (String) -> Unit,
) {
    // The cast throws if any other context hosts this screen. Both the launcher and the sign-in
    // result live on MainActivity.
    val activity = LocalContext.current as MainActivity
    // Re-read from the repository only after a successful switch. This value keys all of the
    // body's option-dependent state.
    var option by remember { mutableStateOf(StorageRepository.activeMode()) }
    // The remote option being signed in to, while its storage URL is asked for.
    var signingIn by remember { mutableStateOf<StorageOption?>(null) }
    var url by remember { mutableStateOf("") }
    // These are separate from the body's state of the same names. This screen shows its
    // signInError as a dialog, while the body shows its own as inline text.
    val remoteMode = remember { mutableStateOf(StorageRepository.isRemoteMode()) }
    val signInError = remember { mutableStateOf<String?>(null) }
    // Created once while the screen stays composed. Its callback writes a message to signInError,
    // which opens the error dialog.
    val launcher = remember { StorageAuthLauncher(activity, activity.storageSignIn) { signInError.value = it } }
    // Reading the delegated state subscribes this composable, so a new result recomposes it and
    // restarts the effect below.
    val result by activity.storageSignInResult
    LaunchedEffect(result) {
        // A null result means nothing is pending, which includes the moment right after the result
        // is cleared below.
        val r = result ?: return@LaunchedEffect
        when (r) {
            is StorageSignInResult.Success -> {
                // completeSwitch gets the storage key from Auth together with the state holders it
                // may update. The option is read again afterwards so the body rebuilds its keyed
                // state.
                completeSwitch(r, Auth.storageKeyHex(activity), onToast, remoteMode, signInError)
                option = StorageRepository.activeMode()
            }
            is StorageSignInResult.Failure -> signInError.value = r.message
        }
        // Taken only now: clearing it restarts this effect.
        activity.storageSignInResult.value = null
    }
    // Choosing on-device only sets the option, while a remote option first asks for its URL. The
    // prefill is the URL stored under that option's name, else the build-time cloud URL for
    // OhdCloud, else blank. A blank URL keeps Sign in disabled.
    val onSwitch = { o: StorageOption ->
        if (o == StorageOption.OnDevice) {
            option = o
        } else {
            url = Auth.loadStorageUrl(activity, o.name)
                ?: if (o == StorageOption.OhdCloud) BuildConfig.OHD_CLOUD_STORAGE_URL else ""
            signingIn = o
        }
    }
    // onSignIn re-runs the switch for the current option, so "Sign in again" reopens the URL
    // dialog for it.
    storageSettingsBody(contentPadding, onBack, onSignIn = { onSwitch(option) }, option, onSwitch, onToast)
    // Dismiss and Cancel only clear signingIn. Confirm clears it before launching, so the dialog
    // closes as the flow starts.
    signingIn?.let { o ->
        AlertDialog(
            onDismissRequest = { signingIn = null },
            title = { Text("Sign in to ${o.title}") },
            text = { OhdField(label = "Storage URL", value = url, onValueChange = { url = it }, placeholder = "https://") },
            confirmButton = {
                TextButton(onClick = {
                    signingIn = null
                    launcher.launch(o, url)
                }, enabled = url.isNotBlank()) { Text("Sign in") }
            },
            dismissButton = { TextButton(onClick = { signingIn = null }) { Text("Cancel") } },
        )
    }
    // Shown for both launcher errors and Failure results; OK or dismissing clears it.
    signInError.value?.let { msg ->
        AlertDialog(
            onDismissRequest = { signInError.value = null },
            title = { Text("Sign-in") },
            text = { Text(msg) },
            confirmButton = { TextButton(onClick = { signInError.value = null }) { Text("OK") } },
        )
    }
}

/** The options, the signed-in account's actions and the identity card; its state follows [option]. */
@Composable
private fun storageSettingsBody(
    padding: PaddingValues,
    onBack: () -> Unit,
    onSignIn: () -> Unit,
    option: StorageOption,
    onSwitch: (StorageOption) -> Unit,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on option, so a switch rebuilds this state from the repository. signInError,
    // signOutInFlight and deleting have no key and survive a switch.
    val remoteMode = remember(option) { mutableStateOf(StorageRepository.isRemoteMode()) }
    // Starts as option itself when in remote mode, and null otherwise.
    val signedInOption = remember(option) { mutableStateOf(if (remoteMode.value) option else null) }
    val signedInIdentity = remember(option) { mutableStateOf<String?>(null) }
    // Drives the radio buttons; it changes only when option does.
    val localSelected = remember(option) { mutableStateOf(option) }
    val signInError = remember { mutableStateOf<String?>(null) }
    val signOutInFlight = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    var identity by remember(option) { mutableStateOf<StorageRepository.Identity?>(null) }
    // Identity failures become null, which leaves the Identity card empty. The user ULID is loaded
    // only in remote mode.
    LaunchedEffect(option) {
        identity = withContext(Dispatchers.IO) { runCatching { StorageRepository.identity() }.getOrNull() }
        if (remoteMode.value) signedInIdentity.value = withContext(Dispatchers.IO) { loadUserUlid() }
    }
    // Marks sign-out as in flight, which disables every row and the Sign out button.
    // signOutAndReset then receives the key, onSwitch, onToast and each state holder it may reset.
    val signOut: () -> Unit = {
        signOutInFlight.value = true
        scope.launch {
            signOutAndReset(
                Auth.storageKeyHex(ctx), signOutInFlight, onSwitch, onToast, remoteMode,
                signedInOption, signedInIdentity, localSelected, signInError,
            )
        }
    }
    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(padding)) {
        OhdTopBar(title = "Storage", onBack = onBack)
        // weight(1f) gives the scrolling column the height left below the top bar.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            OhdSectionHeader(title = "Where your data lives")
            StorageOption.entries.forEachIndexed { i, o ->
                storageOptionItem(
                    option = o,
                    icon = when (o) {
                        StorageOption.OnDevice -> OhdIcons.database
                        StorageOption.OhdCloud -> OhdIcons.cloud
                        StorageOption.SelfHosted -> OhdIcons.server
                    },
                    selected = o == localSelected.value,
                    onClick = {
                        when {
                            // Checks run in order: re-tapping the selected row does nothing, and
                            // leaving remote mode for on-device signs out. Any other choice goes
                            // to onSwitch, which opens the URL dialog for remote options.
                            o == localSelected.value -> Unit
                            o == StorageOption.OnDevice && remoteMode.value -> signOut()
                            else -> onSwitch(o)
                        }
                    },
                    enabled = !signOutInFlight.value,
                    title = o.title,
                    showDivider = i < StorageOption.entries.size - 1,
                    subtitle = when (o) {
                        StorageOption.OnDevice -> "Encrypted file on this phone"
                        StorageOption.OhdCloud -> "Hosted storage, signed in with your OHD account"
                        StorageOption.SelfHosted -> "Your own storage server"
                    },
                    detail = if (o == StorageOption.OnDevice) "" else Auth.loadStorageUrl(ctx, o.name).orEmpty(),
                )
            }
            // The account card appears only when remote mode was on as read at the last option
            // change.
            if (remoteMode.value) {
                OhdSectionHeader(title = "Account")
                OhdCard {
                    // Falls back to option's title when no signed-in option is set. The " as
                    // <ulid>" suffix appears once the ULID has loaded.
                    Text(
                        "Signed in to ${signedInOption.value?.title ?: option.title}" +
                            (signedInIdentity.value?.let { " as $it" } ?: ""),
                        color = OhdColors.Ink, fontFamily = OhdBody, fontSize = 14.sp,
                    )
                    // When SessionState reports that a new login is needed, this offers to restart
                    // sign-in for the current option through onSignIn.
                    if (SessionState.reloginNeeded) {
                        Text("Your session has expired.", color = OhdColors.RedDark, fontFamily = OhdBody, fontSize = 13.sp)
                        OhdButton("Sign in again", onClick = onSignIn)
                    }
                    OhdButton("Sign out", onClick = signOut, variant = OhdButtonVariant.Secondary, enabled = !signOutInFlight.value)
                    // Deletion runs on Dispatchers.IO. deleting disables the button from the click
                    // and is handed to deleteEvents together with onToast.
                    OhdButton(
                        "Delete my remote data",
                        onClick = {
                            deleting.value = true
                            scope.launch(Dispatchers.IO) { deleteEvents(deleting, onToast) }
                        },
                        variant = OhdButtonVariant.Destructive,
                        enabled = !deleting.value,
                    )
                }
            }
            // Shown only when set. This composable never sets it directly; it passes it to
            // signOutAndReset.
            signInError.value?.let { Text(it, color = OhdColors.RedDark, fontFamily = OhdBody, fontSize = 13.sp, modifier = Modifier.padding(16.dp)) }
            OhdSectionHeader(title = "Identity")
            OhdCard {
                identity?.let {
                    // Raw identity fields for diagnosis; a missing token prints as "(none)".
                    DebugText(
                        "storage: ${it.storagePath}\nuser: ${it.userUlid}\ntoken: ${it.tokenTruncated ?: "(none)"}\n" +
                            "format: ${it.formatVersion}\nprotocol: ${it.protocolVersion}",
                    )
                }
            }
        }
    }
}

/** One storage option: icon, title, subtitle and the stored URL; a radio marks the selected one. */
@Composable
private fun storageOptionItem(
    option: StorageOption,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean,
    title: String,
    showDivider: Boolean,
    subtitle: String,
    detail: String,
) {
    // The row and its radio share onClick and enabled, so a tap anywhere selects the option, and
    // both stop responding during sign-out.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The enum name serves as the icon's content description.
        Icon(icon, contentDescription = option.name, tint = OhdColors.Ink)
        Column(Modifier.weight(1f)) {
            Text(title, color = OhdColors.Ink, fontFamily = OhdBody, fontWeight = FontWeight.W500, fontSize = 15.sp)
            Text(subtitle, color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 12.sp)
            // An empty detail, meaning on-device or no stored URL, adds no line.
            if (detail.isNotEmpty()) DebugText(detail)
        }
        RadioButton(selected = selected, onClick = onClick, enabled = enabled)
    }
    // The caller passes false for the last option, so no divider follows it.
    if (showDivider) OhdDivider()
}
