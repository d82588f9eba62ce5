/*
 * Tests DutyEnrichmentService, which reads a simulator duty's own page and fills the stored duty's
 * times, description, simulator ID and crew. Also tests PIIStrip, which removes crew cards from
 * stored pages and files. Each enrichment test first stores PortalPages.simDuty, then calls enrich
 * through a driver that serves a single page for simURL.
 */
package com.caldazo.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class DutyPagesTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Matches the number, date and base of PortalPages.simDuty, so enrich finds the stored row.
     */
    private val key = LogbookEntryKey("SIM", "2026-03-22", "TPE")

    /**
     * The grid is empty because only simURL is fetched here; any other URL makes the driver's
     * getValue throw.
     */
    private fun service(db: Db, page: String) = DutyEnrichmentService(
        PortalPages.Driver("", mapOf(PortalPages.simURL to page)), DefaultGrabEscrow(db, tmp.newFolder()), db,
        PortalPages.timezones, PortalPages.companyID,
    )

    @Test fun dutyPageFillsTimesAndCrew() = runBlocking {
        val db = AppDatabase.makeQueue(tmp.newFile("a.sqlite"), PortalPages.timezones)
        db.transaction { LogbookEntryRepository.upsertScheduleEntry(PortalPages.simDuty(), it) }
        assertEquals(DutyEnrichmentOutcome.Upgraded(2), service(db, PortalPages.simPage()).enrich(key))
        val entry = LogbookEntryRepository.fetchEntry(key, db)!!
        // The page's 13:00 start in Asia/Taipei (UTC+8) is stored in UTC: 13:00 − 8 h = 05:00Z.
        assertEquals("2026-03-22T05:00:00Z", entry.briefingUTC)
        assertEquals("Recurrent check", entry.dutyMeaning)
        assertEquals("FFS-787", entry.tailNo)
        assertEquals(listOf("CP", "FO"), LogbookEntryRepository.fetchCrew(key, db).map { it.position })
        // Now complete: nothing more to fetch.
        assertEquals(DutyEnrichmentOutcome.NotNeeded, service(db, PortalPages.simPage()).enrich(key))
    }

    /**
     * A page naming base NRT makes enrich throw ScheduleParseError. A page without the owner's ID
     * returns OwnerMissing, which is shown as a note. briefingUTC staying null shows that neither
     * run wrote anything.
     */
    @Test fun wrongBaseOrMissingOwnerChangesNothing() = runBlocking {
        val db = AppDatabase.makeQueue(tmp.newFile("b.sqlite"), PortalPages.timezones)
        db.transaction { LogbookEntryRepository.upsertScheduleEntry(PortalPages.simDuty(), it) }
        val error = runCatching { service(db, PortalPages.simPage(base = "NRT")).enrich(key) }.exceptionOrNull()
        assertTrue(error is ScheduleParseError)
        // Replacing the company ID removes the owner from the crew list, which is the OwnerMissing
        // case.
        val noOwner = PortalPages.simPage().replace(PortalPages.companyID, "11111")
        assertEquals(DutyEnrichmentOutcome.OwnerMissing, service(db, noOwner).enrich(key))
        assertEquals(DutyEnrichmentPhase.Note("The duty page did not match this duty, so nothing was changed."),
            DutyEnrichmentPresentation.phase(DutyEnrichmentOutcome.OwnerMissing))
        assertEquals(null, LogbookEntryRepository.fetchEntry(key, db)!!.briefingUTC)
    }

    /**
     * stripCrewCards removes both crew cards, including the other pilot's name and ID, and keeps
     * the flight row with the tail number. A second pass over its own output removes nothing. The
     * purges likewise return 1 the first time and 0 once the row and the file are already
     * stripped.
     */
    @Test fun piiStripRemovesCrewCardsOnceFromRowsAndFiles() {
        val page = PortalPages.flightPage(PortalPages.Flight(14, "0012"))
        val stripped = PIIStrip.stripCrewCards(page)
        assertEquals(2, stripped.removed)
        assertFalse("LIN MEI" in stripped.html || "67890" in stripped.html)
        assertTrue("B-17801" in stripped.html)
        assertEquals(0, PIIStrip.stripCrewCards(stripped.html).removed)

        val db = AppDatabase.makeQueue(tmp.newFile("c.sqlite"), PortalPages.timezones)
        db.transaction { LogbookEntryRepository.recordRawGrab("A", page, "u", GrabSource.flightDetail.rawValue, it) }
        val dir = tmp.newFolder().also { java.io.File(it, "a.html").writeText(page) }
        assertEquals(1, db.transaction { PIIStrip.purgeRawGrabRows(it) })
        assertEquals(1, PIIStrip.purgeFiles(dir))
        assertEquals(0, db.transaction { PIIStrip.purgeRawGrabRows(it) })
        assertEquals(0, PIIStrip.purgeFiles(dir))
        assertFalse("67890" in java.io.File(dir, "a.html").readText())
    }
}
