/*
 * Checks Schedule parsing and due-status rules against fixed local times on one Thursday, so each
 * expectation is wall-clock arithmetic.
 */
package com.velnomex.connect.data

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleTest {
    /** Local time on Thursday 15 January 2026, [days] later. */
    private fun at(h: Int, m: Int = 0, days: Int = 0) =
        Calendar.getInstance().apply { set(2026, Calendar.JANUARY, 15 + days, h, m, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

    @Test fun dueStatusFollowsTheSlotsOfEachKind() {
        val every8h = Schedule.parse("every:8h")
        // Taken at 8 on an 8-hour interval: at 10 the next slot, 16, is still ahead; at 18 it has
        // passed, so the dose is overdue.
        assertEquals(DueStatus.Taken(at(16)), every8h.dueStatus(at(8), at(10)))
        assertEquals(DueStatus.Overdue(at(16)), every8h.dueStatus(at(8), at(18)))

        val anchors = Schedule.parse("anchor:08:00,bedtime")
        assertEquals(DueStatus.DueNow, anchors.dueStatus(at(22, days = -1), at(8, 30)))
        assertEquals(DueStatus.Taken(at(22)), anchors.dueStatus(at(8, 40), at(9)))

        val weekdays = Schedule.parse("30 7 * * 1-5") as Schedule.Cron
        // From Thursday 8:00 the next weekday 7:30 is Friday; from Friday 8:00 the weekend is
        // skipped to Monday, four days after Thursday.
        assertEquals(at(7, 30, days = 1), weekdays.nextAfter(at(8)))
        assertEquals(at(7, 30, days = 4), weekdays.nextAfter(at(8, days = 1)))

        assertEquals(Schedule.None, Schedule.parse("meal:first_food"))
        assertEquals(listOf("every:8h", "anchor:bedtime"), Schedule.splitList("""["every:8h", "anchor:bedtime"]"""))
    }
}
