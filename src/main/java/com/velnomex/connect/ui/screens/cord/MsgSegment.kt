package com.velnomex.connect.ui.screens.cord

/**
 * One typed part of an assistant message: a run of text, or one chart
 * given by its spec JSON.
 */
internal sealed interface MsgSegment {
    data class Text(
        val text: String,
    ) : MsgSegment

    /**
     * Holds the spec JSON as given; renderChartSegment turns it into output.
     */
    data class Chart(
        val specJson: String,
        val complete: Boolean,
    ) : MsgSegment
}
