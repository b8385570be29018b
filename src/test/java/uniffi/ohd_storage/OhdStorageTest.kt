/*
 * Tests the OhdStorage binding directly against a database file in a per-test temporary folder,
 * opened with a fixed key. Helpers build EventInputDto and EventFilterDto by position, with one
 * real-valued "value" channel per event. Tests write events, read them back through query and
 * count calls, and reopen the file. They also check error outcomes and the exceptions thrown on
 * bad opens. Each handle is used inside `use`, so it closes before the file is opened again.
 */
package uniffi.ohd_storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class OhdStorageTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The tests only reuse this same value, or pass a different one to check that open is refused.
     */
    private val key = "0f".repeat(32)
    /**
     * TemporaryFolder gives a fresh root for each test, so every test starts from a missing file.
     */
    private val path get() = tmp.root.resolve("data.db").path

    /**
     * Builds an event positionally from a timestamp, a type and a single real value with source
     * "test". topLevel is passed through, and null leaves it unset.
     */
    private fun event(type: String, ts: Long, value: Double, topLevel: Boolean? = null) = EventInputDto(
        ts, null, null, null, type, listOf(ChannelValueDto("value", value, null, null, null, null)),
        null, null, null, "test", null, null, topLevel, null, null, null,
    )

    /**
     * fromMs and the types list are positional; an empty types list applies no type filter.
     */
    private fun filter(vararg types: String, fromMs: Long? = null, topLevelOnly: Boolean = false) =
        EventFilterDto(fromMs, null, types.toList(), topLevelOnly, false, null)

    @Test fun eventsWrittenAreQueriedAndCountedBack() {
        OhdStorage.create(path, key).use { s ->
            val note = EventInputDto(
                3000, 60_000, null, null, "symptom.note",
                listOf(ChannelValueDto("text", null, null, null, "dizzy", null), ChannelValueDto("severity", null, null, null, null, 2)),
                null, null, null, "app", null, "after lunch", null, null, "c1", null,
            )
            // The false flag writes events one by one; the atomic case below passes true.
            val outcomes = s.putEvents(listOf(event("blood.glucose", 1000, 5.4), note, event("blood.glucose", 2000, 6.1, topLevel = false)), false)
            assertTrue(outcomes.all { it is PutEventOutcomeDto.Committed })

            // fromMs 1500 drops the reading at 1000, leaving only 6.1 at 2000.
            val glucose = s.queryEvents(filter("blood.glucose", fromMs = 1500))
            assertEquals(listOf(6.1), glucose.map { it.channels.single().realValue })
            val all = s.queryEvents(filter(topLevelOnly = true))
            // topLevelOnly drops the glucose written with topLevel = false. The rest come newest
            // first: the note at 3000, then glucose at 1000.
            assertEquals(listOf("symptom.note", "blood.glucose"), all.map { it.eventType })
            assertEquals(note.channels, all[0].channels)
            assertEquals(listOf(60_000L, "after lunch", "c1"), listOf(all[0].durationMs, all[0].notes, all[0].correlationId))
            assertEquals(2UL, s.countEvents(filter("blood.glucose")))
            // The sources are "test" and "app", so the count is 2.
            assertEquals(2UL, s.countSources(filter()))
        }
        // Reopening the file with the same key counts all 3 events, so the writes were persisted.
        OhdStorage.open(path, key).use { assertEquals(3UL, it.countEvents(filter())) }
    }

    @Test fun openFailsOnAWrongKeyOrAMissingFile() {
        OhdStorage.create(path, key).use { it.putEvent(event("blood.glucose", 1, 5.0)) }
        // A different key fails with a Storage error, while a path with no file fails with
        // NotFound.
        assertThrows(OhdException.Storage::class.java) { OhdStorage.open(path, "1e".repeat(32)) }
        assertThrows(OhdException.NotFound::class.java) { OhdStorage.open("$path-missing", key) }
    }

    @Test fun aRefusedEventIsAnErrorOutcomeAndAtomicWritesAllOrNone() {
        OhdStorage.create(path, key).use { s ->
            val bad = event("", 1, 1.0)
            // An empty event type is refused with the outcome code INVALID_ARGUMENT instead of an
            // exception.
            assertEquals("INVALID_ARGUMENT", (s.putEvent(bad) as PutEventOutcomeDto.Error).code)
            val atomic = s.putEvents(listOf(event("heart.rate", 1, 60.0), bad), true)
            // In atomic mode the valid event is also reported as an error, and nothing is stored.
            assertTrue(atomic.all { it is PutEventOutcomeDto.Error })
            assertEquals(0UL, s.countEvents(filter()))
            // In non-atomic mode the valid event commits and only the bad one fails, so the count
            // becomes 1.
            val each = s.putEvents(listOf(event("heart.rate", 1, 60.0), bad), false)
            assertTrue(each[0] is PutEventOutcomeDto.Committed && each[1] is PutEventOutcomeDto.Error)
            assertEquals(1UL, s.countEvents(filter()))
        }
    }

    @Test fun emergencyConfigIsAbsentUntilSetThenReadBack() {
        OhdStorage.create(path, key).use { s ->
            assertThrows(OhdException.NotFound::class.java) { s.getEmergencyConfig() }
            val cfg = EmergencyConfigDto(true, false, "auto_after_n", 90, "allow", 24, listOf("-----BEGIN CERTIFICATE-----"))
            s.setEmergencyConfig(cfg)
            assertEquals(cfg, s.getEmergencyConfig())
        }
    }
}
