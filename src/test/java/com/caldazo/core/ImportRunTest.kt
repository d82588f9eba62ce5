/*
 * Runs ImportRun against the fake portal from PortalPages and checks what reaches the database.
 * That covers duty times converted to UTC, crew, monthly totals, change-log kinds and the crew-log
 * hours merge. It also covers the stops for a missing owner and an expired session. The import
 * helper wraps start in runBlocking with a fresh escrow folder, so each call is one full import of
 * the given months.
 */
package com.caldazo.core

import com.caldazo.core.PortalPages.Flight
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ImportRunTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Defaults to March 2026 and the TPE/NRT timezone map; the trailing lambda is empty, so
     * nothing is done with what ImportRun passes to it.
     */
    private fun import(db: Db, driver: PortalPageDriver, months: List<String> = listOf("2026-03"),
                       timezones: Map<String, String> = PortalPages.timezones): ImportOutcome = runBlocking {
        ImportRun(months, driver, DefaultGrabEscrow(db, tmp.newFolder()), db, timezones,
            PortalPages.companyID, "TPE") {}.start()
    }

    /**
     * Portal flight 0012 on the 14th with PortalPages' default TPE→NRT times; it is stored under
     * flight number BR12.
     */
    private val br12 = Flight(14, "0012")
    private val br12Key = LogbookEntryKey("BR12", "2026-03-14", "TPE")

    /**
     * 22:00–06:00 on 28 March in London spans the night the clocks go forward. Arrival is 06:00
     * local on the 29th, which is UTC+1 by then, so it is stored as 05:00Z rather than 06:00Z.
     */
    @Test fun overnightRangeOnADaylightSavingNightKeepsItsLocalArrival() {
        val split = ScheduleTime.splitRange("22:00-06:00", "2026-03-28", "LHR", mapOf("LHR" to "Europe/London"))!!
        assertEquals("2026-03-29T06:00:00", split.arrLocal)
        assertEquals("2026-03-29T05:00:00Z", split.arrUTC)
    }

    @Test fun importSavesDutiesCrewTotalsAndChangeLog() {
        val db = AppDatabase.makeQueue(tmp.newFile("a.sqlite"), PortalPages.timezones)
        val outcome = import(db, PortalPages.driver(listOf(br12, Flight(16, "0011", dep = "NRT", arr = "TPE"))))
        // Two flights plus the grid's standby make 3 saved duties and 0 removed.
        assertEquals(ImportOutcome.Saved(3, 0), outcome)

        val entry = LogbookEntryRepository.fetchEntry(br12Key, db)!!
        // 08:30 Taipei (UTC+8) is 00:30Z and 12:45 Tokyo (UTC+9) is 03:45Z; the gap is 3 h 15 min,
        // the 195 minutes checked below.
        assertEquals("2026-03-14T00:30:00Z", entry.depUTC)
        assertEquals("2026-03-14T03:45:00Z", entry.arrUTC)
        assertEquals("NRT", entry.arrAirport)
        assertEquals(195, entry.scheduledFlightMin)
        assertEquals("B-17801", entry.tailNo)
        assertEquals("CP", entry.myPosition)
        assertEquals(listOf("12345", "67890"), LogbookEntryRepository.fetchCrew(br12Key, db).map { it.companyID })
        val sby = LogbookEntryRepository.fetchScheduleEntries(db).single { it.flightNo == "SBY" }
        // The standby's 08:00 start in Taipei is 00:00Z on the 20th.
        assertEquals("2026-03-20T00:00:00Z", sby.depUTC)
        // 06:30 is the grid's txtBlockHoursM cell.
        assertEquals("06:30", LogbookEntryRepository.fetchMonthlyTotals("2026-03", db)!!.blockHours)
        assertEquals(3, ChangeLog.fetchRecent(10, db).count { it.kind == ChangeKind.added })
        // The escrowed pages keep no crew cards.
        assertTrue(db.query("SELECT html FROM raw_grab") { it.string(0) }.none { "67890" in it })
    }

    @Test fun flightToAnAirportOfThePackagedDataIsSavedWithItsLocalTimes() {
        // HKG has no zone in PortalPages.timezones, so the bundled map is used for both the queue
        // and the import; 10:20 in Hong Kong (UTC+8) is 02:20Z.
        val timezones = AirportTimezones.bundled()
        val db = AppDatabase.makeQueue(tmp.newFile("h.sqlite"), timezones)
        val hkg = Flight(18, "0851", arr = "HKG", on = "10:20", time = "01:50")
        val outcome = import(db, PortalPages.driver(listOf(hkg), standby = false), timezones = timezones)
        assertEquals(ImportOutcome.Saved(1, 0), outcome)
        val entry = LogbookEntryRepository.fetchEntry(LogbookEntryKey("BR851", "2026-03-18", "TPE"), db)!!
        assertEquals("2026-03-18T00:30:00Z", entry.depUTC)
        assertEquals("2026-03-18T02:20:00Z", entry.arrUTC)
    }

    /**
     * The second import sees BR12 with a 09:00 off-block time and no standby. It returns Saved(1,
     * 1), moves departure to 01:00Z (09:00 − 8 h) and logs both a change and a removal.
     */
    @Test fun secondImportChangesAndRemovesDuties() {
        val db = AppDatabase.makeQueue(tmp.newFile("b.sqlite"), PortalPages.timezones)
        import(db, PortalPages.driver(listOf(br12)))
        val outcome = import(db, PortalPages.driver(listOf(br12.copy(off = "09:00")), standby = false))
        assertEquals(ImportOutcome.Saved(1, 1), outcome)
        assertEquals("2026-03-14T01:00:00Z", LogbookEntryRepository.fetchEntry(br12Key, db)!!.depUTC)
        assertTrue(LogbookEntryRepository.fetchScheduleEntries(db).none { it.flightNo == "SBY" })
        val kinds = ChangeLog.fetchRecent(10, db).map { it.kind }
        assertTrue(ChangeKind.changed in kinds && ChangeKind.removed in kinds)
    }

    /**
     * Delegates every driver call to PortalPages.driver except fetchCrewLogHours, which answers
     * only for the whole of March. The row's 03:05 for BR0012 on 2026/03/14 becomes 185 actual
     * minutes and confirms the duty.
     */
    @Test fun crewLogHoursConfirmTheSavedFlight() = runBlocking {
        val db = AppDatabase.makeQueue(tmp.newFile("e.sqlite"), PortalPages.timezones)
        val hours = """<table id="ResultGrid"><tbody><tr><th>Date</th></tr>
            <tr><td>2026/03/14</td><td>BR0012</td><td>TPE</td><td>NRT</td><td>B787</td><td>03:05</td><td>1</td><td>1</td><td>0</td></tr>
            </tbody></table><span>View 1 - 1 of 1</span>"""
        val driver = object : PortalPageDriver by PortalPages.driver(listOf(br12)) {
            override suspend fun fetchCrewLogHours(fromDate: String, toDate: String) =
                if (fromDate == "2026/03/01" && toDate == "2026/03/31") listOf(hours) else emptyList()
        }
        val run = ImportRun(listOf("2026-03"), driver, DefaultGrabEscrow(db, tmp.newFolder()), db, PortalPages.timezones, PortalPages.companyID, "TPE") {}
        run.start()
        // crewLogHoursMerge is set by start; awaiting it makes sure the merge has finished before
        // the entry is read.
        assertEquals(CrewLogHoursMergeOutcome.Matched(1), run.crewLogHoursMerge!!.await())
        val entry = LogbookEntryRepository.fetchEntry(br12Key, db)!!
        assertEquals(185, entry.actualFlightMin)
        assertEquals(DutyStatus.confirmed, entry.status)
        assertTrue(ChangeLog.fetchRecent(10, db).any { it.kind == ChangeKind.hours })
    }

    @Test fun missingOwnerFailsTheMonthAndNothingIsSaved() {
        val db = AppDatabase.makeQueue(tmp.newFile("c.sqlite"), PortalPages.timezones)
        // With the owner's ID replaced in the grid, the month stops and no entry is saved.
        val driver = PortalPages.driver(listOf(br12)).apply { grid = grid.replace(PortalPages.companyID, "99999") }
        val outcome = import(db, driver)
        assertTrue(outcome is ImportOutcome.Stopped)
        assertNull(LogbookEntryRepository.fetchEntry(br12Key, db))
    }

    @Test fun timedOutSessionAsksToLogInAgain() {
        val db = AppDatabase.makeQueue(tmp.newFile("d.sqlite"), PortalPages.timezones)
        // A grid page containing only the login field is read as a timed-out session.
        val driver = PortalPages.driver(listOf(br12)).apply { grid = "<input id=\"EMP_ID\">" }
        assertEquals(ImportOutcome.LogInAgain("sessionTimeout"), import(db, driver))
    }
}
