package com.caldazo.app.plan

import com.caldazo.core.LogbookEntryRecord
import com.caldazo.core.PortalCondition
import com.caldazo.core.PortalPageDriver

/**
 * In-memory [PortalPageDriver] that serves a canned duty page for a synthetic [LogbookEntryRecord]
 * instead of loading a real portal page; navigation and waiting are no-ops.
 */
class SyntheticDutyPageDriver(private val record: LogbookEntryRecord, private val companyID: String) : PortalPageDriver {
    /**
     * Navigation and waiting return at once; no page is loaded.
     */
    override suspend fun navigate(url: String) {}
    override suspend fun waitUntil(condition: PortalCondition) {}
    /**
     * When the record has no duty detail address, a fixed duty summary page address is reported
     * instead, so this never returns null.
     */
    override suspend fun currentURL(): String = record.dutyDetailURL ?: "https://www.evaeagle.com/Schedule/CrewSchedule/DutySummary.aspx"
    override suspend fun pageHTML(): String {
        // Canned simulator-duty page built from the record's date and base, with this pilot's
        // company ID between two test crew members.
        val date = record.localDepDate.replace("-", "/")
        // Dashes in the record's departure date become slashes, and the same date is used for
        // start and end. Each crew member is three list items in the order Position, Company ID,
        // English Name.
        return """
            <html><body>
            <td id="span_sim_duty">SYNTH — recurrent training (test data)</td>
            <td id="span_sim_base">${record.depAirport}</td>
            <td id="span_sim_start">$date 06:20</td>
            <td id="span_sim_end">$date 13:40</td>
            <td id="span_sim_session">07:00 ~ 11:00</td>
            <td id="span_sim_sim">SYNTHSIM</td>
            <div id="div_sim_crew"><div class="item"><ul>
                <li><strong>Position:</strong>TR</li>
                <li><strong>Company ID:</strong>SYNTH001</li>
                <li><strong>English Name:</strong>TEST PILOT ONE</li>
                <li><strong>Position:</strong>TE</li>
                <li><strong>Company ID:</strong>$companyID</li>
                <li><strong>English Name:</strong>TEST OWNER (THIS PILOT)</li>
                <li><strong>Position:</strong>TE</li>
                <li><strong>Company ID:</strong>SYNTH002</li>
                <li><strong>English Name:</strong>TEST PILOT TWO</li>
            </ul></div></div>
            </body></html>
            """.trimIndent()
    }
}
