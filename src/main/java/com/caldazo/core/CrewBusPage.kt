package com.caldazo.core

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

object CrewBusPage {

    const val evaBuilding = "EVA Operational Building"

    // taiwanese airport codes
    private val taipeiAirports = setOf("TPE", "TSA", "RCTP", "RCSS")

    fun parse(html: String): List<CrewBus>? = read(html)?.buses

    // parses the crew bus page into trips
    fun read(html: String): Read? {
        // With neither marker present this is not the bus page, which gives null rather than an
        // empty list.
        if ("ContentPlaceHolder1_mobile_content" !in html && "ContentPlaceHolder1_lbl_Message" !in html) {
            return null
        }
        // The text before the first row marker is not a trip and is dropped.
        val trips = html.split("tr_mobile\">").drop(1)
        val buses = mutableListOf<CrewBus>()

        for ((index, raw) in trips.withIndex()) {
            val row = raw.split("</table>")[0]
            val time = HTMLRegex.firstGroup("class=\"time1\">\\s*(\\d\\d:\\d\\d)", row) ?: continue
            val header = HTMLRegex.firstGroup("class=\"stop depart\"><span>([\\s\\S]*?)</span>", row) ?: continue
            val lines = HTMLRegex.stripTags(header.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n"))
                .split("\n").map(::clean).filter { it.isNotEmpty() }
            // The first line is the origin and the third the destination; any other shape skips
            // the row, which then counts in `unreadable`.
            if (lines.size != 3) continue

            // collect each piece of info from the row
            var numbers = emptyList<String>()
            val stops = mutableListOf<String>()
            var carNo: String? = null
            var remark = ""

            for (cell in HTMLRegex.allMatches("class=\"stop timeAndStop timeStop\"[^>]*>([\\s\\S]*?)</(?:div|a)>", row, 1)) {
                val text = clean(HTMLRegex.stripTags(cell))
                val flights = text.value("Flight Number:")
                val remarkValue = text.value("Flt No:")
                val car = text.value("CAR NO:")

                // The first matching label wins for a cell; a later cell with the same label
                // overwrites the earlier value, and an empty car number becomes null.
                when {
                    flights != null -> numbers = flights.split(",").map(::clean).filter { it.isNotEmpty() }
                    remarkValue != null -> remark = remarkValue
                    car != null -> carNo = if (car.isEmpty()) null else car
                    text.isStop -> stops.add(text)
                }
            }

            val directionsLink = HTMLRegex.firstGroup("<a href=\"([^\"]+)\"", row)?.let { HTMLRegex.decodeEntities(it) }
            buses.add(CrewBus(index, time, lines[0], lines[2], stops, numbers, remark, carNo, directionsLink))
        }

        return Read(buses, trips.size)
    }

    // result of parsing the page
    data class Read(val buses: List<CrewBus>, val rows: Int) {
        val unreadable: Int get() = rows - buses.size
    }

    // checks a line starts with an "HH:MM " time
    private val String.isStop: Boolean
        get() {
            // The trailing space is required, so a bare time is not a stop; any Unicode numeric
            // character counts as a digit.
            val head = take(6)
            return head.length == 6 &&
                isNumber(head[0]) && isNumber(head[1]) && head[2] == ':' &&
                isNumber(head[3]) && isNumber(head[4]) && head[5] == ' '
        }

    // returns the value if the text starts with the given label
    private fun String.value(label: String): String? =
        if (startsWith(label)) clean(drop(label.length)) else null

    // True when the trip is a crew bus for the given flight.
    fun isBus(bus: CrewBus, on: String, `for`: BusFlight): Boolean =
        BusMatcher(listOf(`for`)).matches(bus, on)

    // removes trips that have already passed
    fun upcoming(buses: List<CrewBus>, on: String, now: String, graceMinutes: Int = 30): List<CrewBus> {
        // If `now` cannot be parsed there is no cutoff, and every bus is returned unfiltered.
        val cutoff = shiftStamp(now, -graceMinutes) ?: return buses
        // The stamps are fixed-width and zero-padded, so string comparison orders them by time.
        // For example, with now "2024-05-01T08:40" and a grace of 30, the cutoff is
        // "2024-05-01T08:10": a bus at 08:10 is kept and one at 08:05 is dropped. Every bus is
        // dated to `on`.
        return buses.filter { "${on}T${it.time}" >= cutoff }
    }

    // applies the view settings to get the trips to show
    fun list(
        buses: List<CrewBus>,
        on: String,
        now: String,
        matcher: BusMatcher,
        filter: BusFilter,
        search: String
    ): BusList {
        val upcoming = upcoming(buses, on, now)
        // This also trims Unicode space characters such as no-break spaces.
        val term = search.trim { it == ' ' || it == '\t' || Character.isSpaceChar(it) }.lowercase()

        // filter by direction first
        val shown = upcoming.filter { bus ->
            when (filter) {
                BusFilter.all -> true
                BusFilter.fromEVA -> bus.from.startsWith(evaBuilding)
                BusFilter.toEVA -> bus.to.startsWith(evaBuilding)
            }
        }.filter { bus ->
            // then filter by search text
            if (term.isEmpty()) {
                true
            } else {
                // A missing car number adds "", which never contains a non-empty term.
                val haystack = (listOf(bus.from, bus.to, bus.carNo ?: "", bus.remark) + bus.flights)
                haystack.any { it.lowercase().contains(term) }
            }
        }

        // crew matches are taken from all upcoming trips, ignoring the view filters
        return BusList(
            upcoming.filter { matcher.matches(it, on) },
            shown,
            upcoming.size
        )
    }

    // calendar days on which relevant crew buses run.
    fun busDays(`for`: BusFlight): List<String> {
        val dates = mutableListOf<String>()
        for (window in windows(`for`)) {
            // A window that crosses midnight contributes both days; duplicates are dropped and
            // first-seen order is kept.
            for (date in listOf(window.from.take(10), window.to.take(10))) {
                if (date !in dates) dates.add(date)
            }
        }
        return dates
    }

    // when crew buses for this flight might run
    internal fun windows(`for`: BusFlight): List<BusWindow> {
        val list = mutableListOf<BusWindow>()

        // 8 hours before you fly out of Taipei.
        if (`for`.depAirport in taipeiAirports) {
            val departure = minute(`for`.depLocal)
            // 480 minutes is 8 hours; the window runs from that earlier stamp up to departure.
            val earliest = departure?.let { shiftStamp(it, -480) }
            if (departure != null && earliest != null) list.add(BusWindow(earliest, departure))
        }

        // 4 hours after you land in Taipei.
        if ((`for`.arrAirport ?: "") in taipeiAirports) {
            val arrival = minute(`for`.arrLocal)
            // 240 minutes is 4 hours after arrival.
            val latest = arrival?.let { shiftStamp(it, 240) }
            if (arrival != null && latest != null) list.add(BusWindow(arrival, latest))
        }

        return list
    }

    /**
     * Keeps only "yyyy-MM-ddTHH:mm"; a shorter or missing time yields null, and that window is
     * skipped.
     */
    private fun minute(local: String?): String? =
        if (local != null && local.length >= 16) local.take(16) else null

    // Bus times on the page are Taipei local time.
    private val taipei: ZoneId = zoneOf("Asia/Taipei")

    /**
     * UTC has no DST, so stamps placed in it shift by plain minute arithmetic; "2024-05-01T23:50"
     * plus 20 gives "2024-05-02T00:10".
     */
    private val wall: ZoneId = zoneOf("UTC")

    private fun zoneOf(id: String): ZoneId = ZoneId.of(id)

    // Taipei minute of an instant as "yyyy-MM-ddTHH:mm".
    fun minute(of: Instant): String = stamp(of, taipei)

    // Wall-clock Taipei calendar day an instant fell on.
    fun day(of: Instant): String = stamp(of, taipei).substring(0, 10)

    // Step an "yyyy-MM-dd" day by `by` calendar days, clock-free.
    fun shift(day: String, by: Int): String =
        shiftStamp("${day}T00:00", by * 1440)?.take(10) ?: day

    // Instant of Taipei midnight on an "yyyy-MM-dd" day.
    fun date(day: String): Instant? = instant("${day}T00:00", taipei)

    // Shift an absolute "yyyy-MM-ddTHH:mm" calendar key by `minutes` wall-clock, independent of DST.
    internal fun shiftStamp(stamp: String, minutes: Int): String? =
        instant(stamp, wall)?.let { stamp(it.plusSeconds(minutes.toLong() * 60), wall) }

    private fun instant(stamp: String, zone: ZoneId): Instant? {
        // Exactly five numeric fields are required; "2024-05-01T08:30" gives 2024, 5, 1, 8, 30.
        val p = stamp.split('-', 'T', ':').filter { it.isNotEmpty() }.map(String::toIntOrNull)
        if (p.size != 5) return null
        val y = p[0] ?: return null
        val mo = p[1] ?: return null
        val d = p[2] ?: return null
        val h = p[3] ?: return null
        val mi = p[4] ?: return null
        // built by adding offsets, so out-of-range month/day/hour/minute roll over
        return runCatching {
            // A year outside LocalDate's range throws, and runCatching turns that into null.
            LocalDate.of(y, 1, 1)
                .plusMonths((mo - 1).toLong())
                .plusDays((d - 1).toLong())
                .atStartOfDay()
                .plusHours(h.toLong())
                .plusMinutes(mi.toLong())
                .atZone(zone)
                .toInstant()
        }.getOrNull()
    }

    private fun stamp(date: Instant, zone: ZoneId): String {
        val dt: ZonedDateTime = date.atZone(zone)
        // Locale.ROOT keeps the digits ASCII, so stamps stay comparable and parseable.
        return String.format(
            Locale.ROOT, "%04d-%02d-%02dT%02d:%02d",
            dt.year, dt.monthValue, dt.dayOfMonth, dt.hour, dt.minute
        )
    }

    private val wsRuns = HTMLRegex.regex("\\s+")
    /**
     * Collapses whitespace runs to single spaces and trims both ends.
     */
    private fun clean(s: String): String =
        s.split(wsRuns).filter { it.isNotEmpty() }.joinToString(" ")
}

// true for decimal digits, letter numbers and other numeric characters
internal fun isNumber(c: Char): Boolean {
    val type = Character.getType(c)
    return type == Character.DECIMAL_DIGIT_NUMBER.toInt() ||
        type == Character.LETTER_NUMBER.toInt() ||
        type == Character.OTHER_NUMBER.toInt()
}
