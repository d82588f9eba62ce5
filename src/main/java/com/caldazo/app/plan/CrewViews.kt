package com.caldazo.app.plan

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.FontScale
import com.caldazo.app.LocalAppDB
import com.caldazo.app.LocalSettings
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.app.cardOutline
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.CrewMemory
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.SharedDuties
import com.caldazo.core.SharedDuty
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Crew rows in a section card; colleagues with a company ID tap through via onColleague.
 *  The per-colleague "N duties together" counts load in one batched read off the main thread,
 *  refreshed when the crew or the database generation changes. */
@Composable
fun CrewSection(crew: List<CrewMemberRecord>, onColleague: (CrewMemberRecord) -> Unit) {
    val db = LocalAppDB.current
    // Starts empty, so until the first read lands every count lookup falls back to 0.
    val counts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Keyed on the crew list and the database generation, so a new crew or a database write
    // restarts the read and cancels any read still running. Members without a company ID are
    // dropped before the query, and counts are keyed by company ID.
    LaunchedEffect(crew, db.generation) {
        counts.value = withContext(Dispatchers.IO) {
            loadDutiesTogether(db, crew.mapNotNull { it.companyID })
        }
    }
    CrewRows(crew, counts.value, onColleague, Modifier.fillMaxWidth().sectionCard())
}

/** The unframed rows. Each row shows the position beside a NAME-first stack (name EN →
 *  also_known → name ZH → company ID), a YOU marker when it's the logged-in user, and a
 *  "N duties together" line for colleagues. The user's own row and a crew member with no
 *  company ID aren't linkable, so those rows are plain text. */
@Composable
private fun CrewRows(list: List<CrewMemberRecord>, counts: Map<String, Int>, onColleague: (CrewMemberRecord) -> Unit,
                     modifier: Modifier) {
    val me = LocalSettings.current.companyID
    Column(modifier) {
        list.forEachIndexed { i, m ->
            val mine = me.isNotEmpty() && m.companyID == me
            // A null or empty company ID gives nothing to open, so the row stays plain text.
            val linkable = !mine && !m.companyID.isNullOrEmpty()
            if (!linkable) {
                RowContent(m, mine, counts)
            } else {
                Row(Modifier.fillMaxWidth().clickable { onColleague(m) }, verticalAlignment = Alignment.CenterVertically) {
                    // Linkable already implies not mine, so passing false keeps the row untinted
                    // and without the YOU marker.
                    Column(Modifier.weight(1f)) { RowContent(m, false, counts) }
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                         Modifier.padding(end = 9.dp).size(16.dp), tint = Pal.faint)
                }
            }
            // Hairlines go between rows only, never after the last, and an empty list draws
            // nothing.
            if (i < list.size - 1) Hairline(Modifier.padding(horizontal = 13.dp))
        }
    }
}

@Composable private fun RowContent(m: CrewMemberRecord, mine: Boolean, counts: Map<String, Int>) {
    Row(Modifier.fillMaxWidth()
            .background(if (mine) Pal.blue.copy(alpha = 0.06f) else Color.Transparent)
            .padding(horizontal = 13.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Tx(m.position ?: "—", TextToken.sans(12f, FontWeight.SemiBold),
           if (mine) Pal.blue else Pal.ink2, Modifier.width(52.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Falls back to the company ID, then a dash, so the row never shows a blank name.
            Tx(m.nameEN ?: m.companyID ?: "—", FontScale.dataM, Pal.ink)
            m.alsoKnownAs?.takeIf { it.isNotEmpty() }?.let { Tx(it, TextToken.sans(10f), Pal.faint) }
            m.nameZH?.takeIf { it.isNotEmpty() }?.let { Tx(it, FontScale.caption, Pal.ink2) }
            Tx(m.companyID ?: "—", TextToken.mono(10f), Pal.muted)
            // Colleagues only, when CrewMemory has a label for the count.
            if (!mine) m.companyID?.let { id ->
                CrewMemory.togetherLabel(counts[id] ?: 0)?.let {
                    Tx(it, TextToken.sans(10f), Pal.faint)
                }
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            m.qualifier?.takeIf { it.isNotEmpty() }?.let { Tx(it, FontScale.dataS, Pal.muted) }
            if (mine) Tx("YOU", TextToken.sans(9f, FontWeight.SemiBold), Pal.blue)
        }
    }
}

/**
 * "Flown together": every duty you and one colleague shared, upcoming then earlier. Reloads
 * when the database generation changes. Rows open that duty via onOpen.
 */
@Composable
fun CrewTogetherScreen(companyID: String, nameEN: String?, nameZH: String?, current: LogbookEntryKey?,
                       onBack: () -> Unit, onOpen: (SharedDuty) -> Unit) {
    val db = LocalAppDB.current
    val res = remember { mutableStateOf<SharedDuties?>(null) }
    val failed = remember { mutableStateOf(false) }
    // The current key is included because which duty is flagged isCurrent depends on it.
    LaunchedEffect(companyID, current, db.generation) {
        // The read runs on the IO dispatcher. The result is written to state after returning to
        // the composition's context.
        withContext(Dispatchers.IO) {
            loadSharedDuties(db, companyID, current)
        }.onSuccess { res.value = it; failed.value = false }
         .onFailure { failed.value = true; Log.e("CaldaZo", "sharedDuties load failed", it) }
    }
    DetailScreen(onBack, "Flown together") {
        Column(Modifier.padding(top = Space.m), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Tx(nameEN ?: companyID, TextToken.sans(20f, FontWeight.SemiBold), Pal.ink)
            if (!nameZH.isNullOrEmpty()) Tx(nameZH, FontScale.body, Pal.ink2)
            Tx(companyID, TextToken.mono(11f), Pal.muted)
            // The headline metric: how many duties you've shared.
            CrewMemory.togetherLabel(res.value?.count ?: 0)?.let { Tx(it, FontScale.caption, Pal.faint) }
        }
        val r = res.value
        // The failure branch is checked first, so an older result is hidden once a reload fails.
        // While the first load is pending, neither branch shows anything.
        when {
            // Surface a load failure rather than showing nothing.
            failed.value -> Tx("Couldn't read your saved duties.", FontScale.body, Pal.red,
                Modifier.padding(top = Space.l))
            r != null -> {
                // A single shared duty that is the current one: call it the first time together.
                if (r.count == 1 && (r.upcoming.firstOrNull() ?: r.past.firstOrNull())?.isCurrent == true)
                    Tx("First time together", FontScale.body, Pal.muted,
                       Modifier.padding(top = Space.l))
                SharedSection("Upcoming", r.upcoming, onOpen)
                SharedSection("Flown together", r.past, onOpen)
            }
        }
    }
}

@Composable private fun SharedSection(title: String, items: List<SharedDuty>, onOpen: (SharedDuty) -> Unit) {
    // An empty list skips the header and the card entirely.
    if (items.isEmpty()) return
    DetailSection(title)
    Column(Modifier.fillMaxWidth().cardOutline(radius = Radius.md)) {
        items.forEachIndexed { i, sd ->
            if (i > 0) Hairline()
            // Expects an ISO-8601 date string. If parsing or formatting throws, the raw string is
            // shown instead.
            val date = runCatching { dayFormatter("d MMM yy").format(LocalDate.parse(sd.key.localDepDate)) }
                .getOrDefault(sd.key.localDepDate)
            Row(Modifier.fillMaxWidth().clickable { onOpen(sd) }
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(Space.s), verticalAlignment = Alignment.CenterVertically) {
                Tx(date, FontScale.dataS, Pal.muted, Modifier.width(66.dp))
                Tx(sd.label, TextToken.mono(13f, FontWeight.SemiBold), Pal.ink)
                // The route takes the remaining width on a single line, so the position stays
                // visible at the end of the row.
                Tx(sd.route, FontScale.dataS, Pal.ink2, Modifier.weight(1f), 1)
                // The duty this screen was opened for.
                if (sd.isCurrent) Tx("this duty", TextToken.sans(9f, FontWeight.SemiBold), Pal.blue)
                Tx(sd.position, TextToken.sans(11f, FontWeight.SemiBold), Pal.ink2, maxLines = 1)
            }
        }
    }
}
