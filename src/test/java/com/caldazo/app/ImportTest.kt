/*
 * Robolectric tests of the portal import screen, opened from the empty Plan tab's Import button
 * for the current month. The WebView loads no page here, so runThrough builds an ImportRun on a
 * test PortalPageDriver, puts it into the live model by reflection and starts it with startRetry.
 * The run's progress reports go back to the screen through the model's show. Each test then checks
 * the screen and counts the schedule entries saved in the app database. The drivers either
 * succeed, hang until cancelled, or make one month fail.
 */
package com.caldazo.app

import android.content.pm.ApplicationInfo
import com.caldazo.app.import_.PortalImportModel
import com.caldazo.core.DefaultGrabEscrow
import com.caldazo.core.ImportRun
import com.caldazo.core.LogbookEntryRepository
import com.caldazo.core.PortalCondition
import com.caldazo.core.PortalPageDriver
import com.caldazo.core.PortalPages
import java.io.File
import java.util.UUID
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * This text shows while the import checks the portal session; its disappearance tells a test
     * the import has closed.
     */
    private val banner = "Checking your evaeagle session…"

    /** The Plan tab with the import opened from the empty month's Import button. */
    internal fun openImport(shows: String = banner): Screen {
        val screen = startApp(PortalPages.companyID)
        screen.waitFor("Last import")
        screen.click("Import ${YearMonthTitle.current()}")
        screen.waitFor(shows)
        return screen
    }

    /**
     * Reads the private static current field of ActiveImport, a Pair whose second item is the live
     * model. startApp sets that field to null, so this can only be read after openImport has
     * opened an import.
     */
    private val model: PortalImportModel
        get() = Class.forName("com.caldazo.app.import_.ActiveImport").getDeclaredField("current")
            .apply { isAccessible = true }.get(null).let { (it as Pair<*, *>).second as PortalImportModel }

    /** Reads [months] through [driver] as the model's own run would after the portal sign-in: the
     *  WebView that the model drives loads no page here, so its run gets the test driver. */
    private fun runThrough(driver: PortalPageDriver, months: List<String>) {
        val m = model
        val db = Seed.app.appDB.getOrThrow().queue
        val runID = UUID.randomUUID().toString()
        // The same runID is passed to the run and set on the model below, so both refer to one
        // run.
        val run = ImportRun(months, driver, DefaultGrabEscrow(db), db, PortalPages.timezones, PortalPages.companyID, "TPE", runID) {
            progress -> m.show(progress)
        }
        m.runID = runID
        // Replacing the private run field before startRetry makes the retry start this run on the
        // test driver.
        PortalImportModel::class.java.getDeclaredField("run").apply { isAccessible = true }.set(m, run)
        m.startRetry(months)
    }

    @Test fun importOpensOverTheTabsAndClosesBackToPlan() {
        val screen = openImport()
        assertTrue(screen.has(YearMonthTitle.current()))
        // With last = true, the click goes to the Plan node drawn last, the one on the import's
        // layer rather than the tab behind it.
        screen.click("Plan", last = true)
        screen.waitUntil { !screen.has(banner) }
        assertTrue(screen.has("Last import"))
    }

    @Test fun aFinishedImportSavesAndNotesOverTheTabs() {
        val screen = openImport()
        Seed.app.settings.putString("plan.month", Seed.month.string)
        runThrough(PortalPages.driver(listOf(Seed.out, Seed.back), true, Seed.title), listOf(Seed.month.string))
        // The two seeded flights plus the standby that the driver adds when its flag is true make
        // 3 entries.
        screen.waitFor("Import finished · 3 added")
        assertFalse(screen.has(banner))
        assertEquals(3, LogbookEntryRepository.fetchScheduleEntries(Seed.app.appDB.getOrThrow().queue).size)
    }

    @Test fun cancelDiscardsAndNothingIsSaved() {
        val screen = openImport()
        // Delegates everything to a working driver but never returns from fetchFlightDetails, so
        // the run stays in progress until Cancel cancels it.
        val stuck = object : PortalPageDriver by PortalPages.driver(listOf(Seed.out), true, Seed.title) {
            override suspend fun fetchFlightDetails(requests: List<com.caldazo.core.FlightDetailRequest>) = awaitCancellation()
        }
        runThrough(stuck, listOf(Seed.month.string))
        screen.waitFor("Cancel")
        screen.click("Cancel")
        screen.waitFor("Discarded. Nothing was saved.")
        assertTrue(LogbookEntryRepository.fetchScheduleEntries(Seed.app.appDB.getOrThrow().queue).isEmpty())
    }

    @Test fun aFailedMonthOpensTheReviewAndSaveKeepsTheRest() {
        val screen = openImport()
        val next = Seed.month.adding(1).string
        val base = PortalPages.driver(listOf(Seed.out), true, Seed.title)
        var month = ""
        // The next month's roster page doesn't show this pilot's company ID, so that month fails.
        val driver = object : PortalPageDriver by base {
            override suspend fun waitUntil(condition: PortalCondition) {
                // Only records which month's grid was awaited; the wait itself returns at once.
                if (condition is PortalCondition.ScheduleGridReady) month = condition.monthValue
            }
            // Only the next month's Main.aspx page loses the company ID. The month string is
            // compared in slash form, so a month of the form YYYY-MM is matched as YYYY/MM, the
            // form the condition carries.
            override suspend fun pageHTML(): String =
                base.pageHTML().let { if (month == next.replace("-", "/") && base.current.endsWith("Main.aspx")) it.replace(PortalPages.companyID, "") else it }
        }
        runThrough(driver, listOf(Seed.month.string, next))
        screen.waitFor("Save")
        screen.click("Save")
        // The failed month is left out. The first month's one flight plus the standby gives the 2
        // saved entries.
        screen.waitFor("Import finished · 2 added")
        assertEquals(2, LogbookEntryRepository.fetchScheduleEntries(Seed.app.appDB.getOrThrow().queue).size)
    }
}

/**
 * The current month's name, a space and the year, which is how the empty Plan labels its Import
 * button.
 */
private object YearMonthTitle {
    fun current(): String = com.caldazo.core.YearMonth.current().let { "${com.caldazo.core.MonthNames.name(it.month)} ${it.year}" }
}
