package com.caldazo.core

/** Identity under which an imported entry is matched against what is already stored. */
fun scheduleKey(e: ScheduleLogbookEntry): String =
    LogbookEntryKey(e.flightNo, e.localDepDate, e.depAirport).stableID

/** Classifies an import against what was imported before: added, unchanged and updated
 *  entries, the keys of stored entries to prune, and the named changes of updated ones. */
object ScheduleImportDiff {

    fun diff(
        incoming: List<ScheduleLogbookEntry>,
        existing: List<ScheduleLogbookEntry>,
        /** "YYYY-MM" months this import claims authority over. */
        months: Set<String>,
        /** Whether to classify [ImportDiff.updated] through [ScheduleChangeList.dutyChange]
         *  instead of a plain field compare. */
        detailed: Boolean = false,
    ): ImportDiff {
        // On duplicate keys the later stored entry wins.
        val existingByKey = existing.associateBy { scheduleKey(it) }
        val incomingKeys = incoming.map { scheduleKey(it) }.toSet()
        // Taken from the first entry only; with no incoming entries this is null and no grid month
        // is imported, so nothing gets pruned.
        val source = incoming.firstOrNull()?.source
        // Months the incoming entries themselves fall in; only these can be pruned.
        val importedGridMonths = incoming.map { gridMonth(it) }.toSet()

        val added = mutableListOf<ScheduleLogbookEntry>()
        val unchanged = mutableListOf<ScheduleLogbookEntry>()
        val updated = mutableListOf<ScheduleLogbookEntry>()
        val changes = mutableListOf<DutyChange>()
        for (entry in incoming) {
            val old = existingByKey[scheduleKey(entry)]
            if (old == null) { added += entry; continue }
            if (detailed) {
                val change = ScheduleChangeList.dutyChange(old, entry)
                // Under detailed classification, a null change means unchanged even if plain
                // fields differ.
                if (change != null) { updated += entry; changes += change } else unchanged += entry
            } else if (scheduleFieldsEqual(old, entry)) {
                unchanged += entry
            } else {
                updated += entry
            }
        }

        // Planned entries from the same source, in a month this import covers, that the
        // import no longer lists.
        val prune = existing.filter {
            // Pruning needs a month that is both claimed in `months` and actually present among
            // the incoming entries, so an import with no entries in a claimed month never empties
            // that month.
            it.status == DutyStatus.planned
                && it.source == source
                && it.parserVersion > 0
                && gridMonth(it) in months
                && gridMonth(it) in importedGridMonths
                && scheduleKey(it) !in incomingKeys
        }.map { scheduleKey(it) }

        return ImportDiff(added, unchanged, updated, prune, changes)
    }

    /** `YYYY-MM` of the briefing day when it falls before the departure day, otherwise of
     *  the departure day. */
    private fun gridMonth(e: ScheduleLogbookEntry): String {
        val departure = e.localDepDate.take(10)
        val briefing = e.briefingLocal?.take(10)
        // Dates are compared as "YYYY-MM-DD" text, which orders by date. A briefing on the last
        // day of one month, before a departure on the first of the next, puts the entry in the
        // earlier month.
        if (briefing != null && briefing.length == 10 && briefing < departure) {
            return briefing.take(7)
        }
        return departure.take(7)
    }

    /** Whether the schedule fields an import can change are the same on both entries. */
    private fun scheduleFieldsEqual(a: ScheduleLogbookEntry, b: ScheduleLogbookEntry): Boolean =
        a.depUTC == b.depUTC
            && a.arrUTC == b.arrUTC
            && a.dutyType == b.dutyType
            && a.myQualifier == b.myQualifier
            && a.arrAirport == b.arrAirport
}
