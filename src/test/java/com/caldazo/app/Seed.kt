/*
 * Builds a roster for the month after the current one: an out flight on day 14 and a return from
 * NRT on day 16. It imports that roster through ImportRun and the portal test driver into the
 * app's own database. The app side uses YearMonth.string, while the portal pages take the year and
 * month formatted as %04d/%02d.
 */
package com.caldazo.app

import com.caldazo.core.DefaultGrabEscrow
import com.caldazo.core.ImportOutcome
import com.caldazo.core.ImportRun
import com.caldazo.core.MonthNames
import com.caldazo.core.PortalPages
import com.caldazo.core.PortalPages.Flight
import com.caldazo.core.YearMonth
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** Next month's roster, imported through the app's own pipeline into the app's database. */
object Seed {
    val month: YearMonth = YearMonth.current().adding(1)
    val title = "${MonthNames.name(month.month)} ${month.year}"
    private val slash = "%04d/%02d".format(month.year, month.month)
    val out = Flight(14, "0012", month = slash)
    val back = Flight(16, "0011", dep = "NRT", arr = "TPE", brief = "10:00", off = "11:30", on = "14:00",
        debrief = "14:30", time = "03:30", month = slash)
    fun date(day: Int) = "${month.string}-%02d".format(day)

    val app get() = RuntimeEnvironment.getApplication() as CaldaZoApp

    /** Imports [flights] (and the standby) for [month] and opens the Plan on it. */
    fun import(flights: List<Flight> = listOf(out, back), standby: Boolean = true): ImportOutcome = runBlocking {
        val db = app.appDB.getOrThrow().queue
        // The progress callback is empty, and runBlocking waits until start returns the outcome,
        // so the entries are saved by the time import returns.
        val outcome = ImportRun(listOf(month.string), PortalPages.driver(flights, standby, title), DefaultGrabEscrow(db),
            db, PortalPages.timezones, PortalPages.companyID, "TPE") {}.start()
        // Setting plan.month makes the Plan open on the imported month rather than the current
        // one.
        app.settings.putString("plan.month", month.string)
        outcome
    }
}
