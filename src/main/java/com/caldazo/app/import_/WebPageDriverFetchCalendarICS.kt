package com.caldazo.app.import_

/**
 * Fetches the portal's ICalendar export (Main.aspx?p_Action=EXPORT) for one month.
 * Runs fetch() inside the loaded portal page. Returns null unless the response
 * contains a VCALENDAR.
 */
internal suspend fun WebPageDriver.calendarICSOnMain(monthValue: String): String? {
    // If SelectEmpID or SelectFleet is undefined or empty, UserEmpID or FleetCode is used. A
    // non-OK status or a thrown error yields an empty string, never an exception.
    val script = """
        try {
            const emp = (typeof SelectEmpID !== 'undefined' && SelectEmpID) ? SelectEmpID : UserEmpID;
            const fleet = (typeof SelectFleet !== 'undefined' && SelectFleet) ? SelectFleet : FleetCode;
            const url = 'Main.aspx?p_Action=EXPORT&p_EmpID=' + emp
                + '&p_YYYYMM=$monthValue&p_Fleet=' + fleet;
            const r = await fetch(url, { credentials: 'include' });
            if (!r.ok) { return ''; }
            return await r.text();
        } catch (e) { return ''; }
    """.trimIndent()
    val result = page.tryJS(script, timeoutMs = 60000L)
    // A non-string, empty or non-calendar result all come back as null.
    return (result as? String)?.takeIf { it.contains("BEGIN:VCALENDAR") }
}
