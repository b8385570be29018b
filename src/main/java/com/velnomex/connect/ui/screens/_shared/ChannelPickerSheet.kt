/*
 * Shows a bottom sheet for choosing a channel. It loads the list once from StorageRepository and
 * lets the user narrow it with a text query or build a new channel under the custom prefix.
 * ChannelPickerSheet owns all the state: the loaded list (null until loading ends or fails), any
 * load error, the query, and whether the custom form is showing. Both a tapped ChannelRow and the
 * CustomChannelForm's add button end in pickThen, which hides the sheet before calling onDismiss
 * and then onPick. LoadingOrEmpty draws the loading, error and no-match messages, and humanize
 * turns stored names into the titles that are shown and searched.
 */
package com.velnomex.connect.ui.screens._shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.ChannelInfo
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.data.slugify
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdField
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import kotlinx.coroutines.launch

/**
 * Searchable channel-picker sheet: a scrollable list of the non-container
 * channels registered in the open storage ([StorageRepository.listChannels]),
 * filtered by the search query, plus an "Add custom channel" form.
 *
 * [onPick] runs after the sheet has hidden and [onDismiss] has been called.
 */
@Composable
fun ChannelPickerSheet(
    onDismiss: () -> Unit,
    onPick: (ChannelInfo) -> Unit,
) {
    // The sheet skips the half-open stop and opens fully expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // Null means the listing has not finished or has failed. An empty list means it succeeded with
    // no non-container channels, which leads to the no-match message rather than the loading text.
    var channels by remember { mutableStateOf<List<ChannelInfo>?>(null) }
    // Set only on failure, and shown only while channels is still null.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Kept exactly as typed. It is trimmed and lowercased only for filtering, so the no-match
    // message echoes the untrimmed text.
    var query by remember { mutableStateOf("") }
    // When true, the custom form replaces the search field and list. The query is kept, so
    // cancelling the form brings back the previous filter.
    var showCustom by remember { mutableStateOf(false) }

    // Runs once when the sheet enters composition. A failed listing gives null and its message,
    // which takes the place of the loading text. Container channels are dropped, and the rest are
    // sorted by dotted id so the list order holds steady.
    LaunchedEffect(Unit) {
        channels = StorageRepository.listChannels()
            .onFailure { loadError = "Couldn't load channels: ${it.message}" }
            .getOrNull()
            ?.filterNot { it.isContainer }
            ?.sortedBy { it.dotted }
    }

    // Hides the sheet first and runs both callbacks from invokeOnCompletion, so the caller sees
    // onDismiss before onPick, and only once the hide has finished. A completion handler also runs
    // if the hide coroutine is cancelled, so the pick is still delivered in that case.
    fun pickThen(info: ChannelInfo) {
        scope.launch { sheetState.hide() }.invokeOnCompletion {
            onDismiss()
            onPick(info)
        }
    }

    // A swipe-down or outside tap goes through onDismissRequest and calls only onDismiss, so no
    // channel is picked.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = OhdColors.Bg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "CHANNEL",
                color = OhdColors.Muted,
                fontFamily = ohdBody,
                fontSize = 11.sp,
                fontWeight = FontWeight.W500,
                letterSpacing = 2.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
            // The form and the search view are alternatives, never shown together. The form's
            // create action goes through the same pickThen path as a tapped row.
            if (showCustom) {
                CustomChannelForm(
                    onCancel = { showCustom = false },
                    onCreate = { info -> pickThen(info) },
                )
                Spacer(Modifier.height(8.dp))
            } else {
                OhdInput(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "Search channels…",
                    leadingIcon = OhdIcons.Hash,
                )

                // "Add custom channel" entry.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clickable { showCustom = true }
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .background(OhdColors.Red.copy(alpha = 0.12f), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "+",
                            color = OhdColors.Red,
                            fontFamily = ohdBody,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.W600,
                        )
                    }
                    Text(
                        "Add custom channel",
                        color = OhdColors.Red,
                        fontFamily = ohdBody,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.W500,
                    )
                }

                // Copied into a local because a delegated state property cannot be smart-cast
                // after the null check.
                val all = channels
                if (all == null) {
                    LoadingOrEmpty(loadError ?: "Loading channels…")
                } else {
                    // For example, a query of " Heart " becomes "heart". It matches a channel
                    // named "heart_rate" through its humanized "Heart rate", and also any channel
                    // whose dotted id contains "heart".
                    val q = query.trim().lowercase()
                    val filtered = if (q.isEmpty()) {
                        all
                    } else {
                        all.filter {
                            it.dotted.lowercase().contains(q) ||
                                it.name.humanize().lowercase().contains(q)
                        }
                    }
                    // Also reached when the loaded list is empty, in which case the message quotes
                    // the current query even if it is empty.
                    if (filtered.isEmpty()) {
                        LoadingOrEmpty("No channels match \"$query\".")
                    } else {
                        // Scrollable list capped at 420dp.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = 420.dp)
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // Each row's lambda captures its own info, so the tapped channel is
                            // the one passed to pickThen.
                            filtered.forEach { info ->
                                ChannelRow(info = info, onClick = { pickThen(info) })
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Add-custom-channel form: a non-empty channel name (whose slug must not be
 * "field") plus a value type (real / int / text / enum) and an optional unit.
 */
@Composable
private fun CustomChannelForm(
    onCancel: () -> Unit,
    onCreate: (ChannelInfo) -> Unit,
) {
    // This state lives only while the form is in composition. Cancelling and reopening starts
    // again with blank fields and the "real" type.
    var name by remember { mutableStateOf("") }
    var unit by remember { mutableStateOf("") }
    var valueType by remember { mutableStateOf("real") }
    // Recomputed on every recomposition from the current name, so the hint and the enabled check
    // follow the latest text.
    val slug = slugify(name)
    // Add stays disabled for a blank name and for any name whose slug comes out as "field".
    val ok = name.isNotBlank() && slug != "field"

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Once a name is typed, the hint previews the id as custom.<slug>.
        OhdField(
            label = "Channel name",
            value = name,
            onValueChange = { name = it },
            placeholder = "e.g. Grip strength",
            hint = if (name.isNotBlank()) "Registers as custom.$slug" else "A new stream under custom.*",
        )
        Text(
            "Value type",
            color = OhdColors.Ink,
            fontFamily = ohdBody,
            fontSize = 13.sp,
            fontWeight = FontWeight.W500,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Exactly one of the four buttons is drawn as Primary, the one equal to valueType.
            // Tapping another only moves the selection.
            listOf("real", "int", "text", "enum").forEach { vt ->
                OhdButton(
                    label = vt,
                    onClick = { valueType = vt },
                    variant = if (valueType == vt) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        OhdField(
            label = "Unit (optional)",
            value = unit,
            onValueChange = { unit = it },
            placeholder = "kg, bpm, mmol/L…",
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OhdButton(
                label = "Cancel",
                onClick = onCancel,
                variant = OhdButtonVariant.Secondary,
                modifier = Modifier.weight(1f),
            )
            // Builds the ChannelInfo from the current slug, the selected type and the unit,
            // passing null for a unit that is blank after trimming. Nothing here writes to
            // storage; the value only goes to onCreate.
            OhdButton(
                label = "Add channel",
                onClick = {
                    onCreate(
                        ChannelInfo(
                            "custom",
                            slug,
                            valueType,
                            unit.trim().ifBlank { null },
                            "general",
                            false,
                        ),
                    )
                },
                variant = OhdButtonVariant.Primary,
                enabled = ok,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// --------------------------------------------------------------------------- //
// Channel row
// --------------------------------------------------------------------------- //

/**
 * One channel row: the human channel name and the dotted id with unit, followed
 * by the value type when known. Tapping the row selects the channel.
 */
@Composable
private fun ChannelRow(info: ChannelInfo, onClick: () -> Unit) {
    // The whole row is the tap target and is at least 52dp tall, even when its text is short.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                info.name.humanize(),
                color = OhdColors.Ink,
                fontFamily = ohdBody,
                fontSize = 14.sp,
                fontWeight = FontWeight.W500,
            )
            // The unit is appended only when it is present and not blank. For example, dotted
            // "vitals.pulse" with unit "bpm" shows "vitals.pulse · bpm", while a null or blank
            // unit shows the id alone.
            Text(
                info.dotted + (info.unit?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                color = OhdColors.Muted,
                fontFamily = ohdBody,
                fontSize = 12.sp,
                fontWeight = FontWeight.W400,
            )
        }
        // The channel's value type, when known, as a muted label.
        info.valueType?.let { vt ->
            Text(
                vt,
                color = OhdColors.Muted,
                fontFamily = ohdBody,
                fontSize = 11.sp,
                fontWeight = FontWeight.W500,
            )
        }
    }
}

/**
 * A single muted text line, used for the loading message, a load error and the no-match message
 * alike.
 */
@Composable
private fun LoadingOrEmpty(text: String) {
    Text(
        text = text,
        color = OhdColors.Muted,
        fontFamily = ohdBody,
        fontSize = 13.sp,
        fontWeight = FontWeight.W400,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 20.dp),
    )
}

/**
 * Underscores become spaces and only the first character is uppercased, so "blood_pressure_sys"
 * reads "Blood pressure sys". The same result serves both the row title and the search match.
 */
private fun String.humanize(): String =
    replace('_', ' ').replaceFirstChar { it.uppercase() }
