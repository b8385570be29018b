/*
 * Holds the Cord conversation and sends each question to CordAssistant.reply on the IO dispatcher.
 * Turns live in a remembered state list. A send appends the user's turn, flattens every turn to
 * its role and joined text, and appends the assistant's turn when the reply or its error arrives.
 * A waiting flag disables Send and shows an ellipsis meanwhile, so only one request is in flight
 * from this screen. Chart segments render through renderChartSegment into a WidgetView.
 */
package com.velnomex.connect.ui.screens.cord

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdInput
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.WidgetView
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One turn of the conversation: the user's text, or the assistant's segments. */
private class Turn(val role: String, val segments: List<MsgSegment>)

/** The Cord chat: the conversation with the assistant, its replies' text and charts, and a field to send. */
@Composable
fun CordChatScreen(
    onClose: () -> Unit,
    contentPadding: PaddingValues,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val turns = remember { mutableStateListOf<Turn>() }
    val draft = remember { mutableStateOf("") }
    val waiting = remember { mutableStateOf(false) }
    /**
     * The address is read once per entry into composition. A change made in Settings shows only
     * after the screen is opened again.
     */
    val address = remember { CordAssistant.address(context) }

    fun send() {
        // ifEmpty with return leaves send early for a blank draft, leaving the draft and the turns
        // untouched. A draft of " hi " is sent as "hi".
        val text = draft.value.trim().ifEmpty { return }
        draft.value = ""
        turns += Turn("user", listOf(MsgSegment.Text(text)))
        // This snapshot is taken before the launch and already holds the new user turn. Chart
        // segments are dropped, so an assistant turn made only of charts is sent as an empty text.
        val conversation = turns.map { t -> t.role to t.segments.filterIsInstance<MsgSegment.Text>().joinToString("\n") { it.text } }
        waiting.value = true
        scope.launch {
            val reply = withContext(Dispatchers.IO) { CordAssistant.reply(address, conversation) }
            // A failure becomes an ordinary assistant turn. The conversation can go on, and that
            // error text is sent back as an assistant message on later sends.
            turns += Turn("assistant", reply.getOrElse { listOf(MsgSegment.Text("Couldn't reach the assistant: ${it.message}")) })
            // The flag is cleared only after the reply turn is appended, so Send stays disabled
            // until the answer is visible.
            waiting.value = false
        }
    }

    Column(Modifier.fillMaxSize().background(OhdColors.Bg).padding(contentPadding)) {
        OhdTopBar(title = "Cord", onBack = onClose)
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The same blank check disables Send below, so without an address only this hint
            // shows.
            if (address.isBlank()) Text("Set the assistant's address in Settings ▸ Cord.", color = OhdColors.Muted, fontFamily = OhdBody)
            turns.forEach { turn ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (turn.role == "user") Alignment.End else Alignment.Start) {
                    turn.segments.forEach { s ->
                        when (s) {
                            is MsgSegment.Text -> Text(
                                s.text, fontFamily = OhdBody, fontSize = 14.sp, color = OhdColors.Ink,
                                fontWeight = if (turn.role == "user") FontWeight.W600 else FontWeight.W400,
                            )
                            is MsgSegment.Chart -> ChartSegment(s)
                        }
                    }
                }
            }
            if (waiting.value) Text("…", color = OhdColors.Muted)
        }
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) { OhdInput(draft.value, { draft.value = it }, placeholder = "Ask about your data") }
            // Send needs a stored address and no request in flight. A blank draft still enables
            // it, but send returns at once.
            OhdButton(label = "Send", onClick = ::send, enabled = address.isNotBlank() && !waiting.value)
        }
    }
}

/** A chart segment, rendered from its spec by [renderChartSegment]. */
@Composable
private fun ChartSegment(chart: MsgSegment.Chart) {
    // Keyed by specJson, so a different spec re-renders. While rendering, the state is null and
    // nothing is drawn.
    val svg by produceState<Result<String>?>(null, chart.specJson) { value = renderChartSegment(chart.specJson) }
    // onSuccess returns the same Result, so onFailure chains after it. Exactly one of the two
    // draws once rendering ends.
    svg?.onSuccess { WidgetView(it, Modifier.fillMaxWidth().height(160.dp)) }
        ?.onFailure { Text("Chart failed: ${it.message}", color = OhdColors.Red, fontSize = 12.sp) }
}
