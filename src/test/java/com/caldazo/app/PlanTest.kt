/*
 * Robolectric tests of the Plan tab on a seeded roster. plan() imports next month's two flights
 * and a standby through Seed, starts the app and waits for BR12. The tests cover the grid and list
 * views, month navigation, the next-duty card and its detail, month deletion, crew history with
 * the change log, and the rest planner. Two tests set the debuggable flag and a debug.* setting
 * before starting: one to fill a SIM duty's detail through the synthetic driver, one to raise a
 * synthetic confirm-duty prompt.
 */
package com.caldazo.app

import android.content.pm.ApplicationInfo
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.MonthNames
import com.caldazo.core.PortalPages
import com.caldazo.core.ScheduleLogbookEntry
import com.caldazo.core.EntrySource
import com.caldazo.core.YearMonth
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlanTest {
    private fun plan(): Screen {
        Seed.import()
        // Seeding comes before startApp so the Plan opens on a month that already has duties;
        // seeing BR12 means the roster is drawn.
        return startApp(PortalPages.companyID).apply { waitFor("BR12") }
    }

    /**
     * Month heading as the Plan shows it: the month name, a space, then the year.
     */
    private fun title(ym: YearMonth) = "${MonthNames.name(ym.month)} ${ym.year}"

    @Test fun monthShowsTheImportedDutiesInGridAndList() {
        val screen = plan()
        assertTrue(screen.has("12 NRT") && screen.has("11 TPE") && screen.has("SBY"))
        assertTrue(screen.has("EVA MONTHLY SUMMARY"))
        screen.click("List")
        screen.waitFor("TPE → NRT")
        // The out flight is on day 14, and in the list view that number shows inside a row's text.
        assertTrue(screen.hasPart("14"))
        assertFalse(screen.has("12 NRT"))
    }

    @Test fun arrowsAndTodayMoveTheMonth() {
        val screen = plan()
        // Starting from the seeded month, Next gives one month later, two Previous give one month
        // earlier, and one Next then Today returns to the current month.
        screen.click("Next month")
        screen.waitFor(title(Seed.month.adding(1)))
        screen.click("Previous month")
        screen.click("Previous month")
        screen.waitFor(title(Seed.month.adding(-1)))
        screen.click("Next month")
        screen.click("Today")
        screen.waitFor(title(YearMonth.current()))
    }

    @Test fun cardShowsTheNextDutyAndOpensItsDetail() {
        val screen = plan()
        assertTrue(screen.has("TPE → NRT") && screen.has("B787-10 · B-17801"))
        screen.click("Detail")
        screen.waitFor("LIN MEI")
        assertTrue(screen.hasPart("B-17801"))
        screen.click("Back")
        screen.click("BR11 → TPE")
        screen.waitFor("NRT → TPE")
        // Selects the day cell by its description: the month name, day 20, a comma, the year and
        // ", standby", the day the standby falls on.
        screen.click(title(Seed.month).substringBefore(" ").let { "$it 20, ${Seed.month.year}, standby" })
        screen.waitFor("SBY")
        screen.click("Detail")
        // Detail section headings are shown upper-cased, so the test compares against the
        // upper-cased form.
        screen.waitFor("Identity".uppercase())
        assertTrue(screen.has("STANDBY") || screen.hasPart("Standby"))
    }

    @Test fun deletingTheMonthAsksFirst() {
        val screen = plan()
        val month = title(Seed.month)
        screen.click("List")
        screen.longClick(month)
        screen.click("Delete $month")
        screen.waitFor("Delete $month?")
        screen.click("Delete")
        screen.waitFor("No schedule for $month.")
        assertTrue(LogbookEntryRepository.fetchScheduleEntries(Seed.app.appDB.getOrThrow().queue).isEmpty())
    }

    @Test fun crewTogetherAndTheChangeLog() {
        val screen = plan()
        screen.click("Detail")
        screen.waitFor("LIN MEI")
        screen.click("LIN MEI")
        screen.waitFor("Flown together")
        assertTrue(screen.hasPart("BR11"))
        screen.click("Back")
        screen.click("Back")
        screen.click("Full log")
        screen.waitFor("Log")
        assertTrue(screen.hasPart("3 added"))
    }

    @Test fun dutyPageFillsTheDutyThroughTheSyntheticDriver() {
        val app = Seed.app
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.settings.putString("debug.synthEnrich", "1")
        Seed.import()
        // Adds a SIM duty on day 22 in one database transaction, with the synthetic sim page as
        // its detail URL, alongside the seeded roster.
        app.appDB.getOrThrow().queue.transaction {
            LogbookEntryRepository.upsertScheduleEntry(ScheduleLogbookEntry(flightNo = "SIM", localDepDate = Seed.date(22),
                depAirport = "TPE", dutyType = "SIM", nonFlightCode = "SIM", dutyDetailURL = PortalPages.simURL,
                parserVersion = 3, source = EntrySource.portal), it)
        }
        val screen = startApp(PortalPages.companyID)
        screen.waitFor("BR12")
        screen.click(screen.texts().first { it.startsWith("${MonthNames.name(Seed.month.month)} 22, ") })
        screen.click("Detail")
        // Allows 20 seconds instead of the 10-second default while the synthetic driver fills the
        // duty's detail.
        screen.waitFor("TEST PILOT ONE", 20_000)
        assertTrue(screen.hasPart("SYNTH — recurrent training"))
    }

    @Test fun layoverListAndRestPlan() {
        val screen = plan()
        screen.click("List")
        screen.click("Rest Planner")
        screen.waitFor("NRT")
        screen.click("NRT")
        screen.waitFor("Rest Plan")
        assertTrue(screen.has("SLEEP WINDOW · NRT LOCAL") || screen.hasPart("Sleep Window"))
        assertTrue(screen.has("Seek light") && screen.has("Last caffeine"))
    }

    @Test fun confirmDialogGoesFromAskingToConfirmed() {
        val app = Seed.app
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        app.settings.putString("debug.synthConfirmDuty", "1")
        val screen = plan()
        screen.waitFor("Confirm your duty?")
        screen.click("Confirm")
        // The Confirming… state is checked after the click's own short idle, before waitFor runs
        // the looper long enough for the confirmation to finish.
        assertTrue(screen.has("Confirming…"))
        screen.waitFor("Duty confirmed")
        screen.click("Done")
        assertFalse(screen.has("Duty confirmed"))
    }
}
