/*
 * Exercises helpers that run without any screen. They cover EASA CSV export, landing recency,
 * block-time windows, list sections, after-landing checks, aircraft lookup, night time from the
 * sun's position and display status. Only the aircraft test opens a database. Most records come
 * from flight(), a confirmed TPE→NRT B787 sector with one takeoff and one landing.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The core calls offered to a caller with no app screen. */
class LogbookToolsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * minutes may be null, as for a planned duty with no time logged yet.
     */
    private fun flight(no: String, date: String, minutes: Int?, status: DutyStatus = DutyStatus.confirmed) = LogbookEntryRecord(
        flightNo = no, localDepDate = date, depAirport = "TPE", arrAirport = "NRT", acType = "B787", myPosition = "PIC",
        actualFlightMin = minutes, takeoffs = 1, landings = 1, dutyType = "FLIGHT", status = status, parserVersion = 3,
    )

    /**
     * With includePlanned false, the planned BR11 is left out and counted in excludedPlanned.
     * BR12's 195 minutes print as 3:15. Its CSV row starts with the date and the ICAO codes for
     * departure and arrival, and has 40 fields.
     */
    @Test fun easaExportWritesIcaoRowsAndLeavesPlannedOut() {
        val summary = EASACSVExport.build(
            listOf(flight("BR12", "2026-03-14", 195), flight("BR11", "2026-03-30", null, DutyStatus.planned)),
            icao = mapOf("TPE" to "RCTP", "NRT" to "RJAA"), today = "2026-03-20", includePlanned = false,
        )
        assertEquals(listOf("BR12"), summary.rows.map { it.flightNo })
        assertEquals("3:15", summary.totalBlock)
        assertEquals(1, summary.excludedPlanned)
        // lines()[1] skips the header row.
        val line = summary.csv.lines()[1].split(",")
        assertEquals(listOf("2026-03-14", "RCTP", "RJAA"), line.take(3))
        assertEquals(40, line.size)
    }

    /**
     * Three landings within 90 days of 20 March meet the threshold. Replacing the oldest with 1
     * November 2025, 139 days back, leaves two in the window and fails.
     */
    @Test fun recencyCountsThreeTakeoffsAndLandingsIn90Days() {
        val recent = listOf("2026-03-01", "2026-02-10", "2026-01-05").map { flight("BR1", it, 60) }
        assertTrue(RecencyEngine.recency(recent, "2026-03-20").single().meetsThreshold)
        val stale = recent.dropLast(1) + flight("BR1", "2025-11-01", 60)
        val type = RecencyEngine.recency(stale, "2026-03-20").single()
        assertEquals(2, type.count90Day)
        assertFalse(type.meetsThreshold)
    }

    /**
     * Counted up to 20 March: BR3 on the 25th is still ahead, and BR4 flown as SNY adds nothing.
     * The last 28 days hold only BR1's 100 minutes. BR2 on 10 January, 69 days back, brings the
     * 90-day, 12-month and calendar-year sums to 150.
     */
    @Test fun blockWindowsSumLoggableMinutesUpToToday() {
        val entries = listOf(flight("BR1", "2026-03-14", 100), flight("BR2", "2026-01-10", 50),
            flight("BR3", "2026-03-25", 70), flight("BR4", "2026-03-15", 30).apply { myPosition = "SNY" })
        val w = LogbookStats.blockWindows(entries, "2026-03-20")
        assertEquals(listOf(100, 150, 150, 150), listOf(w.last28DaysMin, w.last90DaysMin, w.last12MonthsMin, w.calendarYearMin))
    }

    /**
     * At 02:00Z, BR12 lies between off-block (00:30Z) and arrival (03:45Z), so it is on duty. BR16
     * has landed with no logged minutes, so it goes to toLog. BR18 has minutes and is grouped in
     * history under 2026-02.
     */
    @Test fun sectionsSplitOnDutyToLogAndHistory() {
        val now = Instant.parse("2026-03-14T02:00:00Z")
        val airborne = LogbookListEntry("BR12", "2026-03-14", "TPE", offBlockUTC = "2026-03-14T00:30:00Z", depUTC = "2026-03-14T00:30:00Z", arrUTC = "2026-03-14T03:45:00Z")
        val unlogged = LogbookListEntry("BR16", "2026-03-10", "TPE", depUTC = "2026-03-10T00:30:00Z", arrUTC = "2026-03-10T03:45:00Z")
        val logged = LogbookListEntry("BR18", "2026-02-10", "TPE", loggedFlightMin = 200)
        val sections = LogbookSections.build(listOf(airborne, unlogged, logged), now)
        assertEquals("BR12", sections.onDuty?.flightNo)
        assertEquals(listOf("BR16"), sections.toLog.map { it.flightNo })
        assertEquals(listOf("2026-02"), sections.history.map { it.yearMonth })
    }

    /**
     * 90 night minutes in a 60-minute flight fails on night_min, while 30 passes. A landing
     * airport that differs from the planned one only in case or spaces, or is blank, gives null;
     * another airport is returned upper-cased.
     */
    @Test fun afterLandingValidationAndDiversion() {
        val input = LogbookEntryRepository.AfterLandingInput(function = "pic", totalMin = 60, nightMin = 90, ifrMin = 60,
            restMin = 0, toDay = 1, toNight = 0, ldgDay = 1, ldgNight = 0, autoland = 0)
        assertEquals(listOf("night_min"), AfterLandingValidation.validate(input).map { it.field })
        assertTrue(AfterLandingValidation.validate(input.copy(nightMin = 30)).isEmpty())
        assertNull(AfterLandingDerive.divertedAirport(" nrt ", "NRT"))
        assertEquals("TPE", AfterLandingDerive.divertedAirport("tpe", "NRT"))
        assertNull(AfterLandingDerive.divertedAirport("", "NRT"))
        // A row that stored only its day landings has its counts logged.
        assertTrue(AfterLandingDerive.formState(flight("BR12", "2026-03-14", 195).copy(ldgDay = 1), 195).toLdgWasLogged)
    }

    /**
     * b-17801, B17801 and B 17801 all find the same record. A tail of only dashes matches none.
     */
    @Test fun aircraftStoreMatchesTailsWrittenAnyWay() {
        val db = AppDatabase.makeQueue(tmp.newFile("a.sqlite"), PortalPages.timezones)
        AircraftStore.upsert("b-17801", "B787-10", db)
        assertEquals("B787-10", AircraftStore.model("B17801", db))
        assertEquals("B787-10", AircraftStore.lookup("B 17801", AircraftStore.allTails(db)))
        assertNull(AircraftStore.lookup("--", AircraftStore.allTails(db)))
    }

    /**
     * At 121.23° E, local solar time is about 8 h 5 min ahead of UTC, so 16:00Z is near midnight
     * and 04:00Z near noon. The 15:00–18:00Z leg is dark throughout (180 minutes, with one minute
     * of slack), and the 02:00–05:00Z leg has no night.
     */
    @Test fun nightTimeFollowsTheSun() {
        assertTrue(NightTime.isNight(Instant.parse("2026-03-14T16:00:00Z"), 25.08, 121.23))
        assertFalse(NightTime.isNight(Instant.parse("2026-03-14T04:00:00Z"), 25.08, 121.23))
        val night = NightTime.minutes(25.08, 121.23, 35.76, 140.39, Instant.parse("2026-03-14T15:00:00Z"), Instant.parse("2026-03-14T18:00:00Z"))
        assertTrue(night in 180..181)
        assertEquals(0, NightTime.minutes(25.08, 121.23, 35.76, 140.39, Instant.parse("2026-03-14T02:00:00Z"), Instant.parse("2026-03-14T05:00:00Z")))
    }

    /**
     * A duty dated today without minutes needs input, and a later one is planned; logged minutes
     * mark even a future-dated duty as done.
     */
    @Test fun displayStatusFromDateAndLog() {
        val today = Instant.parse("2026-03-20T10:00:00Z")
        assertEquals(DisplayStatus.needInput, DisplayStatus.derive("2026-03-20", null, today, ZoneOffset.UTC))
        assertEquals(DisplayStatus.planned, DisplayStatus.derive("2026-03-21", null, today, ZoneOffset.UTC))
        assertEquals(DisplayStatus.done, DisplayStatus.derive("2026-03-21", 60, today, ZoneOffset.UTC))
    }
}
