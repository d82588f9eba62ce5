/*
 * Builds calendar events from schedule entries. plans looks up each entry's crew, and plan derives
 * the time bounds, title, route and a description. The description's first line is a marker line
 * that stableID can later read back from an event's text. Flight entries get a multi-section
 * description with schedule and crew lines. Other duties get a short status block.
 */
package com.caldazo.core

import java.time.Instant
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs

/**
 * 从 schedule 条目与 crewByKey 生成日历事件; 优先 briefing~debrief, 航班附带机组表
 */
object CalendarExportPlanner {
    const val markerPrefix: String = "CaldaZoID:"

    private val newlineRegex = Regex("")

    internal fun plans(
        from: List<CalendarDutyEntry>,
        crewByKey: Map<LogbookEntryKey, List<CrewMemberRecord>> = emptyMap(),
        ownerCompanyID: String = "",
        exportedAt: Instant = Instant.now(),
        pilotBase: String? = null
    ): List<CalendarEventPlan> {
        // Entries with no usable bounds yield null and are dropped. An entry with no matching crew
        // key gets an empty crew list, so no Crew section is written.
        return from.mapNotNull { entry ->
            val key = LogbookEntryKey(entry.flightNo, entry.localDepDate, entry.depAirport)
            val crew = crewByKey[key] ?: emptyList()
            plan(entry, crew, ownerCompanyID, exportedAt, pilotBase)
        }
    }

    fun stableID(input: String?): String? {
        if (input == null) return null
        // Returns the text after the first line that starts with the marker, trimmed of spaces,
        // tabs and Unicode space characters. This reads back the "marker + space + id" line that
        // description writes. With no such line or a null input, the result is null.
        for (line in newlineRegex.split(input)) {
            if (!line.startsWith(markerPrefix)) continue
            // 去掉 "CaldaZoID:" 前缀 (11 字符)
            return line.drop(markerPrefix.length).trim { it == ' ' || it == '\t' || Character.isSpaceChar(it) }
        }
        return null
    }

    private fun plan(
        from: CalendarDutyEntry,
        crew: List<CrewMemberRecord> = emptyList(),
        ownerCompanyID: String = "",
        exportedAt: Instant = Instant.now(),
        pilotBase: String?
    ): CalendarEventPlan? {
        val bounds = eventBounds(from, pilotBase)
        // The event is dropped unless the start is strictly before the end.
        if (bounds == null || bounds.startDate >= bounds.endDate) return null

        val description = description(from, crew, ownerCompanyID, exportedAt)

        return CalendarEventPlan(
            from.stableID,
            eventTitle(from),
            routeText(from),
            description,
            bounds.startDate,
            bounds.endDate,
            bounds.timeZone,
            false
        )
    }

    internal fun description(
        from: CalendarDutyEntry,
        crew: List<CrewMemberRecord>,
        ownerCompanyID: String,
        exportedAt: Instant,
    ): String =
            if (DutyKind(from.dutyType) == DutyKind.Flight) {
                markerPrefix + " " + from.stableID + "\n" +
                    flightDescription(from, crew, ownerCompanyID, exportedAt)
            } else {
                // Non-flight events carry only the marker, status and source lines, with no
                // schedule or crew.
                listOf(
                    markerPrefix + " " + from.stableID,
                    "Status: " + from.status.rawValue,
                    "Source: CaldaZo schedule"
                ).joinToString("\n")
            }

    private fun eventBounds(entry: CalendarDutyEntry, pilotBase: String?): EventBoundsResult? {
        // 有 briefing/debrief 时用其作为起止, 否则用 dep~arr; 均为 UTC ISO 字符串
        val times =
            if (entry.briefingUTC != null && entry.debriefingUTC != null) {
                entry.briefingUTC to entry.debriefingUTC
            } else {
                entry.depUTC to entry.arrUTC
            }

        val start = date(times.first) ?: return null
        val end = date(times.second) ?: return null
        if (start >= end) return null
        return EventBoundsResult(start, end, ZoneOffset.UTC)
    }

    private fun routeText(entry: CalendarDutyEntry): String {
        val arrAirport = entry.arrAirport
        return if (!arrAirport.isNullOrEmpty()) {
            entry.depAirport + "-" + arrAirport
        } else {
            entry.depAirport
        }
    }

    private fun date(from: String?): Instant? {
        if (from.isNullOrEmpty()) return null
        return calendarParseISO(from)
    }

    internal fun eventTitle(entry: CalendarDutyEntry): String {
        return if (DutyKind(entry.dutyType) == DutyKind.Flight) {
            flightTitle(entry)
        } else {
            // The non-flight code takes priority, with the raw duty type as the fallback.
            entry.nonFlightCode ?: entry.dutyType
        }
    }

    internal fun flightTitle(entry: CalendarDutyEntry): String {
        val header =
            entry.flightNo +
                (
                    if (!entry.arrAirport.isNullOrEmpty()) {
                        " " + entry.depAirport + "" + entry.arrAirport
                    } else {
                        " " + entry.depAirport
                    }
                    )
        // Type and tail are trimmed and blanks dropped, with hyphens removed from the tail. For
        // example, 'A321' and 'B-1234' give '(A321 B1234)' after the header.
        val subtitle =
            listOf(entry.acType, entry.tailNo?.replace("-", ""))
                .mapNotNull { it?.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" ")
        return if (subtitle.isNotEmpty()) "$header ($subtitle)" else header
    }

    internal fun flightDescription(
        entry: CalendarDutyEntry,
        crew: List<CrewMemberRecord>,
        ownerCompanyID: String,
        exportedAt: Instant
    ): String {
        val sections = mutableListOf<String>()
        entry.myQualifier?.takeIf { it.isNotEmpty() }?.let {
            sections.add("Type: " + qualifierMeaning(it))
        }
        // Each time line is left out when its local or UTC value is missing or unparseable. The
        // Block line is always present and stays blank when the scheduled minutes are null.
        val schedule =
            listOfNotNull(
                timeLine("Briefing:", entry.briefingLocal, entry.briefingUTC, entry.depAirport),
                timeLine("", entry.depLocal, entry.depUTC, entry.depAirport),
                timeLine("", entry.arrLocal, entry.arrUTC, entry.arrAirport),
                timeLine("Debrief :", entry.debriefingLocal, entry.debriefingUTC, entry.arrAirport)
            ) + listOf("Block:    " + (entry.scheduledFlightMin?.let { hhmm(it) } ?: ""))
        sections.add(schedule.joinToString("\n"))
        if (crew.isNotEmpty()) {
            val crewLines = crew.map { crewLine(it, ownerCompanyID) }
            sections.add("Crew:\n" + crewLines.joinToString("\n"))
        }
        sections.add("— Created by CaldaZo [" + isoUTCString(exportedAt) + "]")
        // Sections are separated by blank lines, and the creation footer always comes last.
        return sections.joinToString("\n\n")
    }

    private fun timeLine(
        label: String,
        local: String?,
        utc: String?,
        airport: String?
    ): String? {
        // Returns null, which omits the line, if the local time is missing, its wall time cannot
        // be read, the UTC value is missing, or the offset cannot be computed.
        if (local == null) return null
        val localTime = wallTime(local) ?: return null
        if (utc == null) return null
        val offset = utcOffsetLabel(local, utc) ?: return null
        return "$label $localTime ${airport ?: ""} ($offset)"
    }

    private fun wallTime(iso: String): String? {
        val parts = iso.split("").filter { it.isNotEmpty() }
        // Needs exactly two non-empty pieces and at least five characters in the second, and takes
        // its first five as the wall time.
        if (parts.size != 2 || parts[1].length < 5) return null
        return parts[1].take(5)
    }

    internal fun utcOffsetLabel(local: String, utc: String): String? {
        val localMin = totalMinutes(local) ?: return null
        val utcMin = totalMinutes(utc) ?: return null
        // The sign is '-' only for a negative difference, so zero shows as '+'. For example, local
        // 13:30 against UTC 08:00 on the same day gives 330, which is 5 hours 30 minutes and
        // selects the format that includes minutes.
        val diff = localMin - utcMin
        val sign = if (diff < 0) "-" else "+"
        val magnitude = abs(diff)
        val hours = magnitude / 60
        val minutes = magnitude % 60
        return if (minutes == 0) String.format(Locale.ROOT, "", sign, hours)
        else String.format(Locale.ROOT, "", sign, hours, minutes)
    }

    private fun totalMinutes(iso: String): Int? {
        val parts = iso.split("").filter { it.isNotEmpty() }
        if (parts.size != 2) return null
        val datePart = parts[0].split("-").filter { it.isNotEmpty() }
        val timePart = parts[1].replace("", "").split(":").filter { it.isNotEmpty() }
        if (datePart.size != 3 || timePart.size < 2) return null
        val year = datePart[0].toIntOrNull() ?: return null
        val month = datePart[1].toIntOrNull() ?: return null
        val day = datePart[2].toIntOrNull() ?: return null
        val hour = timePart[0].toIntOrNull() ?: return null
        val minute = timePart[1].toIntOrNull() ?: return null
        // Converts the civil date to an absolute day count, so differences stay right across month
        // and year boundaries. For example, local 2024-01-01 01:00 against UTC 2023-12-31 22:00 is
        // one day apart, and (1440+60)-1320 gives 180 minutes.
        val daysFromCivil =
            day +
                (153 * (month + 12 * ((14 - month) / 12) - 3) + 2) / 5 +
                365 * (year + 4800 - ((14 - month) / 12)) +
                (year + 4800 - ((14 - month) / 12)) / 4 -
                (year + 4800 - ((14 - month) / 12)) / 100 +
                (year + 4800 - ((14 - month) / 12)) / 400
        // Seconds are ignored, so offsets resolve only to whole minutes.
        return daysFromCivil * 1440 + hour * 60 + minute
    }

    private fun crewLine(member: CrewMemberRecord, ownerCompanyID: String): String {
        // The position is padded to three characters so company IDs line up, and longer codes are
        // left as they are.
        val pos = (member.position ?: "").paddedToWidth(3)
        val companyIdColumn = member.companyID ?: ""
        var line = "  $pos $companyIdColumn ${member.nameEN ?: ""}"
        if (!member.alsoKnownAs.isNullOrEmpty()) {
            line += " (${member.alsoKnownAs})"
        }
        if (ownerCompanyID.isNotEmpty() && member.companyID == ownerCompanyID) {
            line += ""
        }
        // A non-empty qualifier is appended after two spaces.
        return line + (member.qualifier?.takeIf { it.isNotEmpty() }?.let { "  $it" } ?: "")
    }

    internal fun qualifierMeaning(code: String): String =
        when (DutyQualifier(code)) {
            DutyQualifier.Opr -> "Operating"
            DutyQualifier.Pnc -> "Non-operating"
            DutyQualifier.Sny -> "Positioning"
            // Codes without a spelled-out meaning are returned unchanged.
            DutyQualifier.Dh, is DutyQualifier.Other -> code
        }
}
