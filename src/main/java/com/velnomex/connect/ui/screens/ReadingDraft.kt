/*
 * Holds one measurement typed in as text and turns it into an event. summary formats it for
 * display. toEventInput parses the numbers, picks the channels for the kind and tags each event
 * with the case id, and event stamps it with the current time. An unparseable number or an unknown
 * kind gives null.
 */
package com.velnomex.connect.ui.screens

import com.velnomex.connect.data.EventChannelInput
import com.velnomex.connect.data.EventInput
import com.velnomex.connect.data.OhdScalar

internal data class ReadingDraft(
    val kind: String,
    val label: String,
    val value: String,
    val value2: String,
    val unit: String,
) {
    fun summary(): String =
        if (kind == "blood_pressure") "$value/$value2 mmHg"
        else listOf(value, unit).filter { it.isNotBlank() }.joinToString(" ")

    fun toEventInput(caseId: String): EventInput? {
        // A comma counts as a decimal separator, so "36,6" parses as 36.6.
        val v = value.replace(',', '.').toDoubleOrNull()
        val caseCh = EventChannelInput("case_id", OhdScalar.Text(caseId))
        return when (kind) {
            "blood_pressure" -> {
                // Both numbers must parse; if either fails, the result is null rather than a
                // partial event.
                val sys = v ?: return null
                val dia = value2.replace(',', '.').toDoubleOrNull() ?: return null
                event(
                    "measurement.blood_pressure",
                    listOf(
                        EventChannelInput("systolic_mmhg", OhdScalar.Real(sys)),
                        EventChannelInput("diastolic_mmhg", OhdScalar.Real(dia)),
                        caseCh,
                    ),
                )
            }
            "weight", "glucose", "temperature" -> {
                if (v == null) return null
                event(
                    "measurement.$kind",
                    listOf(
                        EventChannelInput("value", OhdScalar.Real(v)),
                        EventChannelInput("unit", OhdScalar.Text(unit)),
                        caseCh,
                    ),
                )
            }
            else -> null
        }
    }

    private fun event(type: String, channels: List<EventChannelInput>) =
        EventInput(
            timestampMs = System.currentTimeMillis(),
            eventType = type,
            channels = channels,
        )
}
