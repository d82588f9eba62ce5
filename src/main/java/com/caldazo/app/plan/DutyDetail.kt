package com.caldazo.app.plan

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.LocalAppDB
import com.caldazo.app.Glyphs
import com.caldazo.app.Pal
import com.caldazo.app.Radius
import com.caldazo.app.LocalSettings
import com.caldazo.app.Space
import com.caldazo.app.TextToken
import com.caldazo.core.AirportTimezones
import com.caldazo.core.CrewMemberRecord
import com.caldazo.core.DefaultGrabEscrow
import com.caldazo.core.DutyEnrichmentOutcome
import com.caldazo.core.DutyEnrichmentPhase
import com.caldazo.core.DutyEnrichmentPresentation
import com.caldazo.core.DutyEnrichmentService
import com.caldazo.core.DutyKind
import com.caldazo.core.FlightHeroFormat
import com.caldazo.core.LogbookEntryKey
import com.caldazo.core.LogbookEntryRecord
import com.caldazo.core.ScheduleTime
import com.caldazo.core.plainNonFlightCode

import java.util.concurrent.CancellationException

// The non-flying detail screen. It reuses the Logbook's detail building blocks (DetailSection/TimeRow/DurationRow/FlowGrid/CrewSection
// /ProvenanceCard/MetaKV). A duty shows a large code + a one-line duty meaning, a time block (Session/Time), Identity, the crew,
// your entries about it, and a Record-details card.
//
// On open, a non-flight row that has a duty page link and is lacking details takes ONE `DutyEnrichmentService` pass, and a
// quiet note line (driven by the service's outcome) reports the result.

private const val WORKING_LINE = "Loading official times from the duty page…"

// Loads the record for the tapped row's key, then shows the enricher. The DutyEnrichmentService is constructed only once a row is
// present, inside the enricher.
@Composable
fun DutyDetailScreen(key: LogbookEntryKey, onBack: () -> Unit, onColleague: (CrewMemberRecord, LogbookEntryKey) -> Unit) {
    DetailScreen(
        onBack = onBack,
        content = {
            DutyRecordLoader(key = key) { record, crew, reload ->
                DutyDetailEnricher(record, crew, onReload = reload, onColleague = onColleague)
            }
        },
    )
}

// Runs the one-off enrich pass once per screen. Each outcome maps to the screen's quiet note via DutyEnrichmentPresentation;
// an Upgraded outcome re-reads the row. When no duty driver can be opened, the "fill in at your next import" note shows.
@Composable
private fun DutyDetailEnricher(
    record: LogbookEntryRecord,
    crew: List<CrewMemberRecord>,
    onReload: () -> Unit,
    onColleague: (CrewMemberRecord, LogbookEntryKey) -> Unit,
) {
    val appContext = LocalContext.current.applicationContext
    val db = LocalAppDB.current
    val settings = LocalSettings.current
    // The note line stays hidden while this is Silent, which is the case for flights, rows without
    // a link, and rows that are not lacking details.
    var phase by remember { mutableStateOf<DutyEnrichmentPhase>(DutyEnrichmentPhase.Silent) }
    // This key is built from the same three fields as the log section and the "Stable key" row, so
    // all of them name the same row.
    val key = LogbookEntryKey(flightNo = record.flightNo, localDepDate = record.localDepDate, depAirport = record.depAirport)

    // The Unit key means the pass does not restart when record or crew change, including the
    // re-read after an Upgraded outcome.
    LaunchedEffect(Unit) {
        // Flights are not enriched here.
        if (DutyKind(record.dutyType) == DutyKind.Flight) return@LaunchedEffect
        // Needs a duty page link, and only rows lacking details (DutyEnrichmentPresentation.isLacking) are enriched.
        val link = record.dutyDetailURL
        // Only a non-blank link counts. The crew count is passed because it is part of the lacking
        // check.
        if (link.isNullOrBlank() || !DutyEnrichmentPresentation.isLacking(record, crew.size)) return@LaunchedEffect

        // A null driver means no pass can run, so the row keeps its gaps until a later import.
        val driver = openDutyDriver(appContext, settings, record)
        if (driver == null) {
            phase = DutyEnrichmentPhase.Note("Missing details fill in at your next import.")
            return@LaunchedEffect
        }
        // The working line is set before the suspending enrich call, so it shows for the whole
        // time the call is waiting.
        phase = DutyEnrichmentPhase.Note(WORKING_LINE)
        try {
            val service = DutyEnrichmentService(
                driver.driver,
                DefaultGrabEscrow(db.queue),
                db.queue,
                AirportTimezones.bundled(),
                settings.companyID,
            )
            val outcome = service.enrich(key)
            Log.i("CaldaZo", "duty enrich ${key.stableID} -> $outcome")
            phase = DutyEnrichmentPresentation.phase(outcome)
            // Only Upgraded re-reads the row; other outcomes change only the note line.
            if (outcome is DutyEnrichmentOutcome.Upgraded) onReload()   // re-read the row so the filled details show
        } catch (c: CancellationException) {
            // Coroutine cancellation surfaces as this exception type. Rethrowing it lets the
            // effect stop when the screen leaves composition, instead of the generic catch below
            // turning it into a failure note.
            throw c
        } catch (e: Exception) {
            Log.e("CaldaZo", "duty enrich ${key.stableID} failed", e)
            // A thrown failure becomes a phase too, so the screen never stays on the working line.
            phase = DutyEnrichmentPresentation.phase(e)
        } finally {
            // The driver is closed after a success, a thrown failure or a cancellation, so it
            // never outlives the pass.
            driver.close()   // closed on every exit
        }
    }

    DutyDetailBody(
        record = record,
        crew = crew,
        phase = phase,
        onColleague = { onColleague(it, key) },
    )
}

@Composable
private fun DutyDetailBody(
    record: LogbookEntryRecord,
    crew: List<CrewMemberRecord>,
    phase: DutyEnrichmentPhase,
    onColleague: (CrewMemberRecord) -> Unit,
) {
    val ctx = LocalContext.current
    // A null nonFlightCode falls back to a code derived from the flight number, so the hero always
    // has text.
    val code = record.nonFlightCode ?: plainNonFlightCode(record.flightNo)   // falls back to the code derived from the flight number
    val rec = DutyKind(record.dutyType) == DutyKind.Sim

    Column(Modifier.fillMaxWidth()) {
        // Hero — large code, the long date, the friendly meaning.
        Column(
            Modifier.fillMaxWidth().padding(top = Space.xs).sectionCard(Radius.hero).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(Space.s),
        ) {
            Tx(code, token = TextToken.mono(28f, FontWeight.SemiBold), color = Pal.ink)
            FlightHeroFormat.dateLabel(record.localDepDate)?.let { Tx(it, TextToken.sans(15f, FontWeight.SemiBold), color = Pal.ink2) }
            record.dutyMeaning?.takeIf { it.isNotEmpty() }?.let { Tx(it, TextToken.sans(14f), color = Pal.muted) }
        }

        // Quiet status line — driven by the enrichment outcome: a note or a readable failure.
        when (phase) {
            DutyEnrichmentPhase.Silent -> {}
            is DutyEnrichmentPhase.Note -> Tx(phase.text, TextToken.sans(12f), color = Pal.muted, modifier = Modifier.fillMaxWidth().padding(horizontal = Space.xs).padding(top = Space.m))
            is DutyEnrichmentPhase.Failure -> Tx(phase.text, TextToken.sans(12f), color = Pal.red, modifier = Modifier.fillMaxWidth().padding(horizontal = Space.xs).padding(top = Space.m))
        }

        // Time block — sim duties read "Session", other duties read "Time".
        DetailSection(if (rec) "Session · Local / UTC" else "Time · Local / UTC")
        TimeBox(record = record, sessionBased = rec)

        // Identity — from FlightHeroFormat.dutyIdentity; sim duties also pass their tail.
        DetailSection("Identity")
        Box(Modifier.fillMaxWidth().sectionCard().padding(14.dp), contentAlignment = Alignment.TopStart) {
            // A tail is passed only for sim duties, shown as "—" when missing. Other duties pass
            // null.
            val fields = FlightHeroFormat.dutyIdentity(code, record.dutyType, record.dutyMeaning, record.depAirport, if (rec) record.tailNo ?: "—" else null)
            FlowGrid(fields.map { it.label to it.value })
        }

        // Crew — tapping a member opens the colleague.
        if (crew.isNotEmpty()) {
            DetailSection("Crew")
            CrewSection(crew, onColleague)
        }

        // Your entries about this duty.
        DutyLogSection(key = LogbookEntryKey(flightNo = record.flightNo, localDepDate = record.localDepDate, depAirport = record.depAirport))

        // Record details — parser provenance and the "Show on evaeagle" link.
        ProvenanceCard(Glyphs.sealOutline, Pal.muted, "Record details") {
            // The link row appears only when a URL is present and not empty.
            record.dutyDetailURL?.takeIf { it.isNotEmpty() }?.let { url ->
                Row(
                    Modifier.fillMaxWidth().clickable { openLink(ctx, url) }.padding(horizontal = 13.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Tx("Show on evaeagle", TextToken.sans(12f, FontWeight.SemiBold), color = Pal.blue, modifier = Modifier.weight(1f))
                    Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(14.dp), tint = Pal.blue)
                }
                Hairline(Modifier.padding(horizontal = 13.dp))
            }
            record.sessionCode?.takeIf { it.isNotEmpty() }?.let {
                MetaKV("Remark", it)
                Hairline(Modifier.padding(horizontal = 13.dp))
            }
            MetaKV("Stable key", "${record.flightNo} | ${record.localDepDate} | ${record.depAirport}")
            Hairline(Modifier.padding(horizontal = 13.dp))
            // The schedule URL prefix is stripped so only the remainder shows; for example,
            // ".../CrewSchedule/abc" shows as "abc". A row without a link shows the fixed site
            // label.
            MetaKV("Source", record.dutyDetailURL?.replace("https://www.evaeagle.com/Schedule/CrewSchedule/", "") ?: "evaeagle.com/crew/schedule")
            Hairline(Modifier.padding(horizontal = 13.dp))
            MetaKV("Parser", "v${record.parserVersion}")
        }
    }
}

private fun openLink(context: Context, url: String) {
    // NEW_TASK lets the view intent start from a non-activity context. If no app can open the
    // link, the error is logged and the tap does nothing.
    try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (t: Throwable) { Log.w("CaldaZo", "Show on evaeagle: no app opened the link") }
}

@Composable
private fun TimeBox(record: LogbookEntryRecord, sessionBased: Boolean) {
    // Sim sessions always list all four rows, even when empty. Other duties add Briefing and
    // Debriefing only when a local or UTC value exists.
    val rows = buildList<Triple<String, String, String>> {
        if (sessionBased) {
            add(Triple("Briefing", hmUI(record.briefingLocal), hmZUI(record.briefingUTC)))
            add(Triple("Session Start", hmUI(record.depLocal), hmZUI(record.depUTC)))
            add(Triple("Session End", hmUI(record.arrLocal), hmZUI(record.arrUTC)))
            add(Triple("Debriefing", hmUI(record.debriefingLocal), hmZUI(record.debriefingUTC)))
        } else {
            if (has(record.briefingLocal) || has(record.briefingUTC)) add(Triple("Briefing", hmUI(record.briefingLocal), hmZUI(record.briefingUTC)))
            add(Triple("Start", hmUI(record.depLocal), hmZUI(record.depUTC)))
            add(Triple("End", hmUI(record.arrLocal), hmZUI(record.arrUTC)))
            if (has(record.debriefingLocal) || has(record.debriefingUTC)) add(Triple("Debriefing", hmUI(record.debriefingLocal), hmZUI(record.debriefingUTC)))
        }
    }
    // Total Time = briefing-to-debriefing span when known, else the start-to-end span.
    val totalMin = ScheduleTime.spanMinutes(record.briefingUTC, record.debriefingUTC)
        ?: ScheduleTime.spanMinutes(record.depUTC, record.arrUTC)
    // When neither span can be computed, the row shows "—". For example, a 510-minute
    // briefing-to-debriefing span is formatted by durationString, and the start-to-end span is
    // then ignored.
    val total = totalMin?.let { durationString(it) } ?: "—"
    Column(Modifier.fillMaxWidth().sectionCard().padding(horizontal = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        rows.forEach { (l, loc, utc) -> TimeRow(l, loc, utc); Hairline() }
        DurationRow("Total Time", total, false)
    }
}

/**
 * Only null and "" count as missing, so a whitespace-only time still adds its row.
 */
private fun has(s: String?): Boolean = !s.isNullOrEmpty()
