/*
 * Shows the stored automation rules, lets the user add one through a preset-driven dialog, and
 * removes a rule when its row is tapped. Rules travel as plain strings: a trigger such as
 * "event:ohd.food", "threshold:glucose>14" or "schedule:every:8h", and an action such as
 * "notify:Reminder|Take meds". Creating and deleting both call StorageRepository.executeToolJson
 * on the IO dispatcher and then bump a shared refresh counter. A LaunchedEffect keyed on that
 * counter reloads the list. humanTrigger and humanAction turn the stored strings back into the
 * text shown in each row.
 */
package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.StorageRepository
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Automations — reactive rules (a reminder when you log food, an alert when a reading
 * crosses a limit, a scheduled nudge). Notification-only: rules never log or execute
 * anything. Rules are added from presets and removed by tapping them.
 */
@Composable
fun AutomationsScreen(
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    // Holds the last loaded list. It is empty until the first load finishes, so "None yet." can
    // show briefly before real rules appear.
    val rules = remember { mutableStateOf<List<Rule>>(emptyList()) }
    // The value itself is never read for content; it only serves as the effect key, so each
    // increment forces a reload.
    val refresh = remember { mutableStateOf(0) }
    val addOpen = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever refresh changes. The storage read is moved to
    // Dispatchers.IO so it stays off the main thread.
    LaunchedEffect(refresh.value) { rules.value = withContext(Dispatchers.IO) { loadAutomationRules() } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        OhdTopBar(title = "Automations", onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
        ) {
            Text(
                text = "Rules that react to what you log — a reminder when you log food, " +
                    "an alert when a reading crosses a limit, a scheduled nudge. " +
                    "They notify only; nothing is logged or done automatically.",
                color = OhdColors.Muted,
                fontSize = 13.sp,
                fontFamily = OhdBody,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )

            OhdSectionHeader(title = "YOUR AUTOMATIONS")
            if (rules.value.isEmpty()) {
                Text(
                    text = "None yet.",
                    color = OhdColors.Muted,
                    fontSize = 13.sp,
                    fontFamily = OhdBody,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
            } else {
                // When a rule has no label, its trigger text is used as the title. Tapping
                // anywhere on the row deletes the rule at once; "Remove" is only trailing text.
                rules.value.forEachIndexed { i, r ->
                    OhdListItem(
                        primary = r.label.ifEmpty { humanTrigger(r.trigger) },
                        secondary = "${humanTrigger(r.trigger)} → ${humanAction(r.action)}",
                        trailing = "Remove",
                        onClick = { deleteAutomation(scope, refresh, r) },
                    )
                    // Dividers go only between rows: with three rules, indexes 0 and 1 get one and
                    // index 2 does not.
                    if (i < rules.value.lastIndex) OhdDivider()
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                OhdButton(
                    label = "+ Add automation",
                    onClick = { addOpen.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    variant = OhdButtonVariant.Ghost,
                )
            }
        }
    }

    // The dialog is closed before createAutomation launches, so the list refreshes behind a
    // dismissed dialog.
    if (addOpen.value) {
        AddAutomationDialog(
            onDismiss = { addOpen.value = false },
            onCreate = { trigger, action, label ->
                addOpen.value = false
                createAutomation(scope, refresh, trigger, action, label)
            },
        )
    }
}

/** Build a trigger from preset pieces, with a notify action carrying the message. */
@Composable
private fun AddAutomationDialog(
    onDismiss: () -> Unit,
    onCreate: (trigger: String, action: String, label: String) -> Unit,
) {
    // These states live inside the dialog, which leaves composition when closed. Each opening
    // therefore starts from the defaults: Event, "ohd.food", glucose and ">".
    var kind by remember { mutableStateOf(TriggerKind.Event) }
    var eventType by remember { mutableStateOf("ohd.food") }
    var metric by remember { mutableStateOf("glucose") }
    var op by remember { mutableStateOf(">") }
    var valueText by remember { mutableStateOf("") }
    var schedule by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var label by remember { mutableStateOf("") }

    // This is recomputed on every recomposition and is null while the current kind's input is
    // unusable. ok gates the Add button, so the trigger!! in its handler is only reached when a
    // trigger and a non-blank message both exist.
    val trigger = buildTrigger(kind, eventType, valueText, metric, op, schedule)
    val ok = trigger != null && message.isNotBlank()

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("New automation") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Trigger kind
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The selected kind is drawn as Primary and the others as Ghost. Switching
                    // kind keeps the other kinds' inputs in state but ignores them.
                    TriggerKind.values().forEach { k ->
                        OhdButton(
                            label = k.label,
                            onClick = { kind = k },
                            variant = if (k == kind) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                        )
                    }
                }
                when (kind) {
                    TriggerKind.Event -> {
                        Text("Event type", color = OhdColors.Muted, fontSize = 12.sp, fontFamily = OhdBody)
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Chips show only the part after the last dot, so "ohd.sleep_session"
                            // reads "sleep_session". A chip is highlighted only when the text
                            // field matches its full value exactly.
                            listOf("ohd.food", "ohd.sleep_session", "ohd.dose_taken", "blood.glucose")
                                .forEach { t ->
                                    OhdButton(
                                        label = t.substringAfterLast('.'),
                                        onClick = { eventType = t },
                                        variant = if (t == eventType) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                                    )
                                }
                        }
                        OhdInput(value = eventType, onValueChange = { eventType = it }, placeholder = "or type an event type")
                    }
                    TriggerKind.Threshold -> {
                        Row(
                            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Labels show underscores as spaces, but the raw metric name, such as
                            // "blood_pressure", goes into the trigger.
                            listOf("glucose", "blood_pressure", "temperature", "heart_rate", "spo2", "weight")
                                .forEach { m ->
                                    OhdButton(
                                        label = m.replace('_', ' '),
                                        onClick = { metric = m },
                                        variant = if (m == metric) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                                    )
                                }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            listOf(">", ">=", "<", "<=").forEach { o ->
                                OhdButton(
                                    label = o,
                                    onClick = { op = o },
                                    variant = if (o == op) OhdButtonVariant.Primary else OhdButtonVariant.Ghost,
                                )
                            }
                        }
                        // The text is parsed in buildTrigger; anything that is not a number makes
                        // the trigger null and keeps Add disabled.
                        OhdInput(
                            value = valueText,
                            onValueChange = { valueText = it },
                            placeholder = "value (e.g. 14)",
                            keyboardType = KeyboardType.Decimal,
                        )
                    }
                    TriggerKind.Schedule -> {
                        // Apart from trimming and the non-blank check, the schedule text is passed
                        // through unchecked.
                        OhdInput(
                            value = schedule,
                            onValueChange = { schedule = it },
                            placeholder = "cron / every:8h / anchor:bedtime",
                        )
                    }
                }
                OhdInput(
                    value = message,
                    onValueChange = { message = it },
                    placeholder = "Notification message",
                )
                // The trimmed name becomes both the rule label and the notification title in the
                // action, "notify:<name>|<message>". A blank name gives the title "Reminder" and
                // sends no label.
                OhdInput(value = label, onValueChange = { label = it }, placeholder = "Name (optional)")
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val a = "notify:${label.trim().ifEmpty { "Reminder" }}|${message.trim()}"
                    onCreate(trigger!!, a, label.trim())
                },
                enabled = ok,
            ) { Text("Add") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Returns null whenever the selected kind's input is blank or unparsable. For example, Threshold
 * with metric "glucose", op ">=" and valueText " 14.0 " yields "threshold:glucose>=14", while
 * Event with "ohd.food" yields "event:ohd.food".
 */
private fun buildTrigger(
    kind: TriggerKind,
    eventType: String,
    valueText: String,
    metric: String,
    op: String,
    schedule: String,
): String? = when (kind) {
    TriggerKind.Event -> eventType.trim().takeIf { it.isNotEmpty() }?.let { "event:$it" }
    TriggerKind.Threshold -> valueText.trim().toDoubleOrNull()?.let { "threshold:$metric$op${trimNum(it)}" }
    TriggerKind.Schedule -> schedule.trim().takeIf { it.isNotEmpty() }?.let { "schedule:$it" }
}

/**
 * Drops a trailing ".0" from whole numbers: 14.0 becomes "14" and 7.5 stays "7.5". Past the Long
 * range, toLong clamps, so the comparison fails and 1e20 prints as "1.0E20".
 */
private fun trimNum(d: Double): String = if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()

/**
 * The first matching prefix wins. For example, "event:ohd.food" becomes "when you log food" and
 * "threshold:blood_pressure>140" becomes "when blood pressure>140". Prefixes not listed here are
 * returned unchanged.
 */
private fun humanTrigger(t: String): String = when {
    t.startsWith("event:") -> "when you log ${t.removePrefix("event:").substringAfterLast('.')}"
    t.startsWith("threshold:") -> "when ${t.removePrefix("threshold:").replace('_', ' ')}"
    t.startsWith("schedule:") -> "on schedule ${t.removePrefix("schedule:")}"
    t.startsWith("correlate:") -> "when ${t.removePrefix("correlate:")}"
    else -> t
}

/**
 * For notify actions only the title before '|' is shown, so "notify:Reminder|Take meds" appears as
 * notify "Reminder" and the message stays hidden. recommend actions show just the word.
 */
private fun humanAction(a: String): String = when {
    a.startsWith("notify:") -> "notify \"" + a.removePrefix("notify:").substringBefore('|') + "\""
    a.startsWith("recommend:") -> "recommend"
    else -> a
}

/**
 * Runs in the screen's composition scope, so leaving the screen cancels a request still in flight.
 * The label key is omitted when the label is blank.
 */
private fun createAutomation(
    scope: CoroutineScope,
    refresh: MutableState<Int>,
    trigger: String,
    action: String,
    label: String,
) {
    scope.launch(Dispatchers.IO) {
        val body = JSONObject()
            .put("trigger", trigger)
            .put("action", action)
        if (label.isNotBlank()) body.put("label", label)
        // The tool's returned JSON is not inspected, so the refresh below happens whether or not
        // the rule was stored.
        StorageRepository.executeToolJson("create_automation_rule", body.toString())
        // Writing snapshot state from the IO thread is allowed. The new key restarts the
        // LaunchedEffect, which reloads the list.
        refresh.value++
    }
}

/**
 * The request carries only the rule's id. As with creation, the result is not checked and the list
 * reloads afterwards.
 */
private fun deleteAutomation(scope: CoroutineScope, refresh: MutableState<Int>, r: Rule) {
    scope.launch(Dispatchers.IO) {
        val body = JSONObject().put("rule_id", r.id)
        StorageRepository.executeToolJson("delete_automation_rule", body.toString())
        refresh.value++
    }
}
