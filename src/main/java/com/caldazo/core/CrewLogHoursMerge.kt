package com.caldazo.core

import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * After a saved import: reads the portal's Crew Log Hours for the imported months, keeps each
 * page in escrow, applies the official hours to the matching duties and logs each one.
 */
object CrewLogHoursMerge {
    data class Report(val outcome: CrewLogHoursMergeOutcome)

    /** Null when no month parses or the driver reads no Crew Log Hours pages. */
    suspend fun run(months: List<String>, driver: PortalPageDriver, escrow: GrabEscrow, queue: Db, runID: String): Report? {
        val span = months.mapNotNull { YearMonth(it) }.sorted()
        val first = span.firstOrNull() ?: return null
        val last = span.last()
        val fromDate = String.format(Locale.ROOT, "%04d/%02d/01", first.year, first.month)
        val toDate = String.format(Locale.ROOT, "%04d/%02d/%02d", last.year, last.month, last.dayCount)
        val pages = try {
            driver.fetchCrewLogHours(fromDate, toDate)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return Report(CrewLogHoursMergeOutcome.classify(fetchThrew = true, matchedCount = 0))
        }
        if (pages.isEmpty()) return null
        var failedPages = 0
        val rows = ArrayList<OfficialCrewLogEntry>()
        for (html in pages) {
            runCatching { escrow.record(html, "crew-log-hours", GrabSource.crewLogHours) }
                .onFailure { if (it is CancellationException) throw it }
            try {
                rows += CrewLogHoursParser.parseRows(html)
            } catch (_: ScheduleParseError) {
                failedPages++
            }
        }
        val result = queue.transaction { db ->
            val merged = LogbookEntryRepository.applyCrewLogEntries(rows, db)
            for (row in rows - merged.unmatched.toSet()) {
                ChangeLog.append(
                    ChangeKind.hours, row.key.stableID, "${row.flightNo} ${normalizedDatabaseDate(row.date)}",
                    "Official flight time ${hhmm(row.flightMinutes)}", runID = runID, db = db,
                )
            }
            merged
        }
        return Report(CrewLogHoursMergeOutcome.classify(false, failedPages, result.matched))
    }
}
