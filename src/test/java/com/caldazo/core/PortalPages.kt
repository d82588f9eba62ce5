/*
 * Builds HTML in the shapes the portal parsers read: a month roster grid, flight pages, a
 * simulator duty page and a crew bus page. It also provides a Driver that serves these pages by
 * URL. driver() pairs each Flight's flightURL with its flightPage, so a grid link and the page
 * served for it agree on number, date and arrival airport. The owner's company ID appears in the
 * grid header and in the first crew card; tests replace it to make the owner missing.
 */
package com.caldazo.core

/** Portal pages in the shape the parsers read, and a driver that serves them. */
object PortalPages {
    /**
     * The owner's ID; tests replace it in a page to make the owner missing.
     */
    const val companyID = "12345"
    /**
     * Only TPE and NRT have zones, so tests with other airports pass their own map.
     */
    val timezones = mapOf("TPE" to "Asia/Taipei", "NRT" to "Asia/Tokyo")

    /**
     * Every time is local to its airport; month is written in the portal's yyyy/MM form.
     */
    data class Flight(val day: Int, val number: String, val dep: String = "TPE", val arr: String = "NRT",
                      val brief: String = "07:00", val off: String = "08:30", val on: String = "12:45",
                      val debrief: String = "13:15", val time: String = "03:15", val month: String = "2026/03") {
        // Zero-pads the day, e.g. day 14 in month 2026/03 gives 2026/03/14.
        val date get() = "$month/${"%02d".format(day)}"
    }

    /**
     * Must equal the grid's link once its &amp; entities are decoded, because Driver looks pages
     * up by this exact string.
     */
    fun flightURL(f: Flight) =
        "${PortalURL.root}/Schedule/CrewSchedule/FlightDetails.aspx?AirlineCode=BR&FltNo=${f.number}&FltStartDate=${f.date}&EndAP=${f.arr}"

    /** A month (March 2026 unless [title] names another): the flights, plus a standby on the 20th
     *  when [standby]. */
    fun grid(flights: List<Flight>, standby: Boolean = true, title: String = "March 2026"): String {
        // Each flight becomes a day cell holding its link. An optional standby cell on the 20th
        // and a blank day 21 follow.
        val cells = flights.joinToString("") { f ->
            "<td><span>${f.day}</span><a href=\"FlightDetails.aspx?AirlineCode=BR&amp;FltNo=${f.number}&amp;FltStartDate=${f.date}&amp;EndAP=${f.arr}\">BR${f.number}</a></td>"
        } + (if (standby) "<td><span>20</span><label title=\"Home standby\">SBY\n08:00 - 16:00</label></td>" else "") +
            "<td><span>21</span></td>"
        // The gSearch cell carries the owner's ID and name, and the txt…M cells hold the monthly
        // totals the import stores.
        return """<html><body><span id="span_MonYYYY">$title</span>
            <table id="gSearch"><tr><td>$companyID WANG DA</td></tr></table>
            <table id="table_calendar_content"><tr>$cells</tr></table>
            <table><tr><td id="txtFlightHoursM">06:30</td><td id="txtBlockHoursM">06:30</td><td id="txtWorkingHoursM">12:00</td>
            <td id="txtStandbyM">1</td><td id="txtDayOffM">8</td><td id="txtPerdiemHoursM">30:00</td><td id="txtAnnualLeaveM">0</td></tr></table>
            </body></html>"""
    }

    /**
     * The first crew card holds the owner's ID. The second holds another person's name, alias and
     * ID, which PIIStrip is expected to remove.
     */
    fun flightPage(f: Flight) = """<html><body><table id="gFlightInfo"><tbody>
        <tr><td>★</td><td>BR${f.number}</td><td>${f.dep}</td><td>${f.date} ${f.brief}</td><td>${f.date} ${f.off}</td>
        <td>${f.arr}</td><td>${f.date} ${f.on}</td><td>${f.date} ${f.debrief}</td><td>${f.time}</td><td>B787-10/B-17801</td></tr>
        </tbody></table>
        <div id="gCockpit"><ul><li>Position: CP</li><li>Qualifier: PIC</li><li>English Name: WANG DA</li><li>Company ID: $companyID</li></ul>
        <ul><li>Position: FO</li><li>Qualifier: FO</li><li>English Name: LIN MEI</li><li>Also Known As: May</li><li>Company ID: 67890</li></ul></div>
        </body></html>"""

    /**
     * Carries the same date and type as simDuty's dutyDetailURL, so enriching that duty fetches
     * simPage.
     */
    const val simURL = "${PortalURL.root}/Schedule/CrewSchedule/DutySummary.aspx?DutyDate=2026/03/22&Type=SIM"

    /** A simulator duty page with its session times and crew. */
    fun simPage(base: String = "TPE") = """<html><body><table>
        <tr><td id="span_sim_duty">Recurrent check</td><td id="span_sim_base">$base</td></tr>
        <tr><td id="span_sim_start">2026/03/22 13:00</td><td id="span_sim_end">2026/03/22 18:00</td></tr>
        <tr><td id="span_sim_session">S1</td><td id="span_sim_sim">FFS-787</td></tr></table>
        <div id="div_sim_crew"><ul><li>Position: CP</li><li>Company ID: $companyID</li></ul>
        <ul><li>Position: FO</li><li>English Name: LIN MEI</li><li>Company ID: 67890</li></ul></div></body></html>"""

    /** A simulator duty as the roster grid stores it, before its page is read. */
    fun simDuty() = ScheduleLogbookEntry(flightNo = "SIM", localDepDate = "2026-03-22", depAirport = "TPE",
        dutyType = "SIM", nonFlightCode = "SIM", dutyDetailURL = simURL, parserVersion = 3, source = EntrySource.portal)

    /** The crew bus timetable page: one row a trip. */
    fun busPage(vararg trips: Triple<String, String, String>) = "<div id=\"ContentPlaceHolder1_mobile_content\">" +
        trips.joinToString("") { (time, route, flights) ->
            val (from, to) = route.split(">")
            "<tr class=\"tr_mobile\"><td><span class=\"time1\">$time</span><div class=\"stop depart\"><span>$from<br>to<br>$to</span></div>" +
                "<div class=\"stop timeAndStop timeStop\">Flight Number: $flights</div>" +
                "<div class=\"stop timeAndStop timeStop\">CAR NO: 7</div>" +
                "<div class=\"stop timeAndStop timeStop\">$time ${from}</div></td></tr></table>"
        } + "</div>"

    /** Serves the month grid and the flight pages; the grid page answers the main schedule URL. */
    class Driver(var grid: String, var flights: Map<String, String>) : PortalPageDriver {
        /**
         * Set by navigate and read by pageHTML and currentURL; empty until the first navigate.
         */
        var current = ""
        override suspend fun navigate(url: String) { current = url }
        override suspend fun waitUntil(condition: PortalCondition) {}
        /**
         * Any URL ending in Main.aspx gets the grid. Any other URL must be a key in flights, or
         * getValue throws NoSuchElementException.
         */
        override suspend fun pageHTML(): String = if (current.endsWith("Main.aspx")) grid else flights.getValue(current)
        override suspend fun currentURL(): String = current
    }

    /**
     * The map keys come from flightURL, so each link in the grid resolves to its flight page.
     */
    fun driver(flights: List<Flight>, standby: Boolean = true, title: String = "March 2026") =
        Driver(grid(flights, standby, title), flights.associate { flightURL(it) to flightPage(it) })
}
