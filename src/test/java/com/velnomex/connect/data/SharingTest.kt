/*
 * Exercises grants, audit rows and cases through StorageRepository on an on-device store opened
 * before each test. Grants are created, listed, updated, suspended and revoked. The audit query is
 * filtered to one grant, and a case is started by a tool call and then force-closed.
 */
package com.velnomex.connect.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharingTest {
    /**
     * One fixed grant input. A listed grant converted back must equal it for the same label, so
     * the round trip checks every field.
     */
    private fun input(label: String) = CreateGrantInput(
        label, "clinician", "follow-up", "always", "deny", null,
        listOf("blood.glucose", "heart.rate"), listOf("blood.glucose"), listOf("blood.glucose"), listOf("mental_health"),
    )

    @Before fun open() {
        StorageRepository.init(ApplicationProvider.getApplicationContext<Context>())
        StorageRepository.openOrCreate("0f".repeat(32)).getOrThrow()
    }

    @Test fun aGrantIsCreatedListedWithItsRulesAndRevoked() {
        val made = StorageRepository.createGrant(input("Dr. Ada")).getOrThrow()
        val listed = StorageRepository.listGrants().getOrThrow().single()
        assertEquals(made.grantUlid, listed.ulid)
        assertEquals(input("Dr. Ada"), listed.toCreateInput())
        StorageRepository.revokeGrant(made.grantUlid, "treatment over").getOrThrow()
        assertTrue(StorageRepository.listGrants().getOrThrow().isEmpty())
        // A revoked grant drops out of listGrants, but getGrant still returns it with a revocation
        // time.
        assertNotNull(StorageRepository.getGrant(made.grantUlid).getOrThrow()!!.revokedAtMs)
    }

    @Test fun anAuditQueryByGrantGivesOnlyThatGrantsRows() {
        val a = StorageRepository.createGrant(input("A")).getOrThrow().grantUlid
        val b = StorageRepository.createGrant(input("B")).getOrThrow().grantUlid
        StorageRepository.updateGrant(a, "A, GP", null).getOrThrow()
        StorageRepository.setGrantSuspended(b, true).getOrThrow()
        // Three queries made without any grant; the filter still yields only grant a's update and
        // create, newest first.
        repeat(3) { StorageRepository.queryEvents(EventFilter()).getOrThrow() }
        val rows = StorageRepository.auditQuery(AuditFilter(grantUlid = a, limit = 5)).getOrThrow()
        assertEquals(listOf("grant_update", "grant_create"), rows.map { it.opKind })
        assertTrue(rows.all { it.grantUlid == a })
    }

    @Test fun aForceClosedCaseLeavesTheOpenCases() {
        // The tool answers with JSON text carrying the new case's ulid.
        val started = StorageRepository.executeToolJson("record_doctor_visit", """{"case_type":"visit"}""").getOrThrow()
        val case = JSONObject(started).getString("case_ulid")
        assertEquals(listOf(case), StorageRepository.listCases(false).getOrThrow().map { it.ulid })
        StorageRepository.forceCloseCase(case, "left the clinic").getOrThrow()
        // With false, only open cases are listed: after force-close the list is empty, but the
        // case keeps an end time.
        assertTrue(StorageRepository.listCases(false).getOrThrow().isEmpty())
        assertNotNull(StorageRepository.getCase(case).getOrThrow().endedAtMs)
    }
}
