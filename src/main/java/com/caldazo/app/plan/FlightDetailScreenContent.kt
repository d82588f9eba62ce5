package com.caldazo.app.plan

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRecord

/**
 * Content of the flight detail screen for one entry.
 */
class FlightDetailScreenContent(
    private val onColleague: (CrewMemberRecord, LogbookEntryKey) -> Unit
) {
    @Composable
    operator fun invoke(
        entry: LogbookEntryRecord,
        crew: List<CrewMemberRecord>,
        @Suppress("unused") onBack: () -> Unit
    ) {
        // Rebuilt only when entry or crew changes by equality. That keeps fd, and the callback
        // keyed on it, stable across recompositions.
        val fd = remember(entry, crew) { FlightDetail(entry, crew) }

        // Bind the crew tap to the key of the entry `fd` was built from.
        val onColleagueBound = remember(onColleague, fd) {
            { c: CrewMemberRecord -> onColleague(c, fd.entryKey) }
        }
        FlightDetailBody(fd, onColleagueBound)
    }
}
