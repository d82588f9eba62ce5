package com.caldazo.core

/**
 * Fetches one duty's detail page, backs up the raw page in the escrow, parses it,
 * then upgrades this duty and its crew inside
 * [LogbookEntryRepository.applyDutyPageDetail]. The fetched page is written to the
 * escrow before anything else.
 */
class DutyEnrichmentService(
    private val driver: PortalPageDriver,
    private val escrow: GrabEscrow,
    private val queue: Db,
    private val timezones: Map<String, String>,
    private val companyID: String,
) {
    /** Errors are thrown: [PortalGrabError.SessionTimeout] when the portal session has
     *  died, [ScheduleParseError] when the duty or its page can't be used. */
    suspend fun enrich(key: LogbookEntryKey): DutyEnrichmentOutcome {
        val (stored, crewCount) = readStored(key)
        // Flight duties are rejected before any lacking check or fetch.
        if (DutyKind(stored.dutyType) == DutyKind.Flight) {
            throw ScheduleParseError("${key.flightNo} is a FLIGHT duty — it has no DutySummary page.")
        }
        // Checked before the link, so a complete duty is NotNeeded even when it has no stored
        // link.
        if (!DutyEnrichmentPresentation.isLacking(stored, crewCount)) {
            return DutyEnrichmentOutcome.NotNeeded
        }
        // A duty without its own link can't be fetched; the portal is not consulted.
        val rawToken = stored.dutyDetailURL?.trim().orEmpty()
        if (rawToken.isEmpty()) return DutyEnrichmentOutcome.NoDetailURL
        val url = PortalURL.detail(rawToken)
            ?: throw ScheduleParseError("Unusable duty page link for ${key.flightNo}.")

        val request = DutyDetailRequest(url, companyID, rawToken)
        // Cancellation propagates out instead of downgrading to a "did not load" note.
        val fetched = driver.fetchDutyDetails(listOf(request)).firstOrNull()
            ?: throw ScheduleParseError("The duty page for ${key.flightNo} didn't load.")

        // A dead session returns the login page instead of the duty page; it is not
        // escrowed.
        if (PortalSession.isDead(fetched.url, fetched.html)) {
            throw PortalGrabError.SessionTimeout
        }

        // Back up the raw page before parsing, so pages that fail to parse are kept too.
        escrow.record(fetched.html, fetched.url, GrabSource.dutySummary)

        val detail = DutySummaryParser.parse(fetched.html, rawToken)
        // Runs after escrow: a page without this company's row is still backed up, but nothing is
        // written.
        if (detail.owner(companyID) == null) {
            return DutyEnrichmentOutcome.OwnerMissing
        }
        // The page's own base must agree with the stored departure airport; a mismatch
        // means the wrong page was fetched.
        if (detail.base.isNotEmpty() && detail.base != stored.depAirport) {
            // Thrown after escrow too, so the mismatched page stays backed up and the stored duty
            // is untouched.
            throw ScheduleParseError(
                "Duty page base ${detail.base} ≠ this duty's ${stored.depAirport} — wrong page fetched.",
            )
        }

        val assignments = LinkedHashMap<String, Any>()
        // Null or empty values never overwrite stored ones.
        fun put(column: String, value: String?) {
            if (!value.isNullOrEmpty()) assignments[column] = value
        }
        val depAirport = stored.depAirport
        put("briefing_local", ScheduleTime.localISO(detail.briefing))
        put("debriefing_local", ScheduleTime.localISO(detail.debriefing))
        // Both UTC times are derived from the departure airport's entry in timezones, the same
        // airport the base check compared against.
        put("briefing_utc", ScheduleTime.localToUTC(detail.briefing, depAirport, timezones))
        put("debriefing_utc", ScheduleTime.localToUTC(detail.debriefing, depAirport, timezones))
        put("duty_meaning", detail.dutyTitle)
        put("tail_no", detail.simulator)
        // duty_detail_url is not written: the stored token stays the one this fetch used.
        persist(key, assignments, detail.crew)
        // The count is of parsed crew, so it can be zero.
        return DutyEnrichmentOutcome.Upgraded(detail.crew.size)
    }

    private fun readStored(key: LogbookEntryKey): ReadStoredResult =
        queue.read { db ->
            val entry = LogbookEntryRepository.fetchEntry(key, db)
                ?: throw ScheduleParseError("No stored duty for ${key.stableID}.")
            // Only the crew count is kept; isLacking treats zero as missing crew.
            ReadStoredResult(entry, LogbookEntryRepository.fetchCrew(key, db).size)
        }

    private fun persist(key: LogbookEntryKey, assignments: Map<String, Any>, crew: List<CrewCard>) {
        // One transaction: the column updates and the crew replacement land together or not at
        // all.
        queue.transaction { db ->
            LogbookEntryRepository.applyDutyPageDetail(key, assignments, db)
            LogbookEntryRepository.replaceCrew(key, crew, db)
        }
    }

    private data class ReadStoredResult(val record: LogbookEntryRecord, val crewCount: Int)
}
