/*
 * Draws one medication log row: a text block with the name over a secondary line, and a fixed
 * 60×32 button whose fill, border and label come from takenState. Taps and long-presses on the
 * button go to onLog and onLongPress. The text block reports taps only when onOpen is given. The
 * composable keeps no state of its own, so the caller must supply a new takenState for the button
 * to change.
 */
package com.velnomex.connect.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

/**
 * Medication log item.
 *
 * Layout: full-width row on `Bg`, padded 16 horizontal / 14 vertical.
 *
 * - left: weighted column [name `Ink` 14 / medium, sub `Muted` 12]
 * - right: 60×32 button radius 8 {fill `Red` + white text "Take" for pending,
 *   fill `Bg` + `Line` 1px stroke + ink text "Take" for upcoming,
 *   or fill `Bg` + `Line` 1px stroke + muted text "Taken" for taken state}
 */
@Composable
fun OhdMedLogItem(
    /** Medication name + dose, e.g. "Ibuprofen 400 mg". */
    name: String,
    /** Second line — e.g. "Pro strava bolestí · 08:00". */
    sub: String,
    modifier: Modifier = Modifier,
    takenState: TakenState = TakenState.Pending,
    onLog: () -> Unit = {},
    /** Invoked on long-press of the button. */
    onLongPress: () -> Unit = {},
    /** Invoked when the text block is tapped; the block is not clickable when null. */
    onOpen: (() -> Unit)? = null,
) {
    // The background is applied before the padding, so the fill covers the padded area as well.
    // The 12dp spacing sits between the text block and the button.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(OhdColors.Bg)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left text block
        Column(
            modifier = Modifier
                .weight(1f)
                .let { mod ->
                    if (onOpen != null) mod.clickable { onOpen() }
                    else mod
                },
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The first line uses Ink at weight 500 and is set 2dp above the secondary line by the
            // column's spacedBy.
            Text(
                text = name,
                color = OhdColors.Ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.W500,
                fontFamily = ohdBody,
            )
            // The secondary line is muted and smaller, with the same body font as the name.
            Text(
                text = sub,
                color = OhdColors.Muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.W400,
                fontFamily = ohdBody,
            )
        }

        // Take button — 60×32, radius 8
        val btnShape = RoundedCornerShape(8.dp)
        // The button's appearance is chosen from takenState. Every branch keeps the same 60×32
        // size, so the row layout does not shift when the state changes.
        when (takenState) {
            // Pending is the only state with a solid Red fill and no border.
            TakenState.Pending -> {
                // The fixed 60dp width plus the 12dp spacing is what the weighted column gives up.
                // On a 360dp-wide row that leaves 360 − 32 − 12 − 60 = 256dp for the text.
                Box(
                    modifier = Modifier
                        .width(60.dp)
                        .height(32.dp)
                        .background(OhdColors.Red, btnShape)
                        .combinedClickable(
                            onClick = onLog,
                            onLongClick = onLongPress,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // White text is used here because it sits on the Red fill, unlike the other
                    // two states.
                    Text(
                        text = "Take",
                        color = OhdColors.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = ohdBody,
                    )
                }
            }
            // Upcoming keeps the Bg fill with a 1dp Line border, so the button reads as an outline
            // rather than a call to action.
            TakenState.Upcoming -> {
                // The border is drawn with the same btnShape as the background, so the stroke
                // follows the 8dp corner radius.
                Box(
                    modifier = Modifier
                        .width(60.dp)
                        .height(32.dp)
                        .background(OhdColors.Bg, btnShape)
                        .border(BorderStroke(1.dp, OhdColors.Line), btnShape)
                        .combinedClickable(
                            onClick = onLog,
                            onLongClick = onLongPress,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label is the same "Take" as in Pending, but in Ink instead of white
                    // because the fill is Bg.
                    Text(
                        text = "Take",
                        color = OhdColors.Ink,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = ohdBody,
                    )
                }
            }
            // Taken has the same outline style as Upcoming, and only the label text and colour
            // differ.
            TakenState.Taken -> {
                // The button is still wired to onLog and onLongPress in this state, so a tap on
                // "Taken" calls onLog as in the other states.
                Box(
                    modifier = Modifier
                        .width(60.dp)
                        .height(32.dp)
                        .background(OhdColors.Bg, btnShape)
                        .border(BorderStroke(1.dp, OhdColors.Line), btnShape)
                        .combinedClickable(
                            onClick = onLog,
                            onLongClick = onLongPress,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // Muted colour is the only visual cue, apart from the wording, that separates
                    // this state from Upcoming.
                    Text(
                        text = "Taken",
                        color = OhdColors.Muted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.W500,
                        fontFamily = ohdBody,
                    )
                }
            }
        }
    }
}
