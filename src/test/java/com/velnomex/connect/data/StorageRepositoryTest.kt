/*
 * Checks StorageRepository end to end on an on-device store that is deleted and recreated with the
 * same key before each test. It covers a write surviving a reopen, and a JSONL export imported
 * into a fresh store with a corrupt line added. It also covers export paging over many events
 * sharing one timestamp, an automation rule raising a notification, and which emergency settings
 * outlive EmergencyConfig.clear.
 */
package com.velnomex.connect.data

import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageRepositoryTest {
    /**
     * A getter, so the application is fetched from Robolectric on each use rather than captured at
     * construction.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val key = "0f".repeat(32)

    @Before fun openFreshStore() {
        StorageRepository.init(ctx)
        // Deleting the file before opening gives every test an empty store.
        StorageRepository.storageFile().delete()
        StorageRepository.openOrCreate(key).getOrThrow()
    }

    @Test fun anEventWrittenIsReadBackAfterReopening() {
        val input = EventInput(
            timestampMs = 1_000, eventType = "blood.glucose", notes = "fasting",
            channels = listOf(EventChannelInput("value", OhdScalar.Real(5.4))),
        )
        assertTrue(StorageRepository.putEvent(input).getOrThrow() is PutEventOutcome.Committed)
        // The store is reopened with the key before the query, so the event has to be read from
        // the reopened store.
        StorageRepository.open(key).getOrThrow()
        val ev = StorageRepository.queryEvents(EventFilter(eventTypesIn = listOf("blood.glucose"))).getOrThrow().single()
        assertEquals(listOf(input.channels, "fasting"), listOf(ev.channels, ev.notes))
    }

    @Test fun jsonlExportImportsIntoAFreshStoreAndABadLineFailsWithItsNumber() {
        StorageRepository.putEvents(
            listOf(
                EventInput(
                    timestampMs = 2_000, eventType = "heart.rate", source = "watch",
                    channels = listOf(EventChannelInput("value", OhdScalar.Int(61)), EventChannelInput("resting", OhdScalar.Bool(true))),
                ),
                EventInput(
                    timestampMs = 1_000, durationMs = 60_000, eventType = "symptom.headache", source = "app", notes = "after lunch",
                    channels = listOf(EventChannelInput("severity", OhdScalar.EnumOrdinal(2)), EventChannelInput("side", OhdScalar.Text("left"))),
                ),
                doseTakenEvents("Ibuprofen", "r1", 400.0, "mg", "taken", actualMs = 3_000)[0].copy(source = "app", topLevel = false),
            ),
        ).getOrThrow()
        val all = EventFilter(visibility = EventVisibility.All)
        // ulids are blanked, so only the other fields are compared before and after the round
        // trip.
        val before = StorageRepository.queryEvents(all).getOrThrow().map { it.copy(ulid = "") }
        val out = ByteArrayOutputStream()
        assertEquals(3L, StorageRepository.exportAllEventsAsJsonl(out).getOrThrow())

        StorageRepository.storageFile().delete()
        StorageRepository.openOrCreate(key).getOrThrow()
        val jsonl = out.toString().replaceFirst("\n", "\n{\"event\": {\"ulid\": \n")
        val result = StorageRepository.importEventsFromJsonl(jsonl.byteInputStream()).getOrThrow()
        assertEquals(listOf(3L, 1L, 1L), listOf(result.written, result.failed, result.skipped))
        assertTrue(result.errors.single(), result.errors.single().startsWith("line 2: "))
        assertEquals(before, StorageRepository.queryEvents(all).getOrThrow().map { it.copy(ulid = "") })
    }

    @Test fun anExportPageEndingInsideOneTimestampKeepsTheRestOfIt() {
        // 2,001 events share one timestamp, so an export page boundary falls inside it, and all
        // 2,001 lines must still come out.
        StorageRepository.putEvents((0..2_000).map { EventInput(timestampMs = 1_000, eventType = "heart.rate", channels = emptyList()) }).getOrThrow()
        assertEquals(2_001L, StorageRepository.exportAllEventsAsJsonl(ByteArrayOutputStream()).getOrThrow())
    }

    @Test fun aWrittenEventFiresTheAutomationItMatches() {
        // The rule is stored through the tool; any food.eaten event should then raise one
        // notification.
        val rule = JSONObject().put("trigger", "event:food.eaten").put("action", "notify:Take glipizide|30 min")
        StorageRepository.executeToolJson("create_automation_rule", rule.toString()).getOrThrow()
        StorageRepository.putEvent(EventInput(timestampMs = System.currentTimeMillis(), eventType = "food.eaten", channels = emptyList())).getOrThrow()
        val deadline = System.currentTimeMillis() + 5_000
        // Polls for up to five seconds, since the notification may arrive after putEvent returns.
        while (NotificationCenter.unreadCount(ctx) == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(1, NotificationCenter.unreadCount(ctx))
    }

    @Test fun emergencyConfigIsSavedAndLoadedBackAndStorageKeepsItsPart() {
        val cfg = EmergencyConfig(
            featureEnabled = true, bleBeacon = false, approvalPolicy = EmergencyApprovalPolicy.ExplicitApproval,
            autoGrantAfterSeconds = 90, historyWindowHours = 12, defaultOnTimeout = EmergencyConfig.DefaultAction.DENY,
            channels = EmergencyConfig.ChannelToggles(glucose = false), logAccess = EmergencyConfig.LogAccessMode.TIME_LIMITED,
            trustRoots = EmergencyConfig().trustRoots + EmergencyConfig.TrustRoot("user_1", "Clinic", "user-added", true, "PEM"),
        )
        StorageRepository.setEmergencyConfig(cfg).getOrThrow()
        assertEquals(cfg, StorageRepository.getEmergencyConfig().getOrThrow())

        // After clear, the channel toggles, log access mode and added trust roots return to
        // defaults, while the rest is still read back from storage.
        EmergencyConfig.clear(ctx)
        val kept = cfg.copy(channels = EmergencyConfig.ChannelToggles(), logAccess = EmergencyConfig.LogAccessMode.OFF, trustRoots = EmergencyConfig().trustRoots)
        assertEquals(kept, StorageRepository.getEmergencyConfig().getOrThrow())
    }
}
