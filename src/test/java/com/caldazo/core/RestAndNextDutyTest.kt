/*
 * Tests layover derivation between an outbound and a return flight, the sleep and light plan built
 * from a layover's context, and the next-duty snapshot. The cases are built around a NRT layover
 * between BR12 out and BR11 back. flight() gives each flight the same briefing and departure time.
 */
package com.caldazo.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RestAndNextDutyTest {
    /**
     * The briefing time is also used as depUTC, so the rest window ends at the next briefing.
     */
    private fun flight(no: String, date: String, dep: String, arr: String?, brief: String?, arrUTC: String?) =
        PlanDuty(flightNo = no, localDepDate = date, depAirport = dep, destIATA = arr, dutyType = "FLIGHT",
            briefingUTC = brief, depUTC = brief, arrUTC = arrUTC)

    private val out = flight("BR12", "2026-03-14", "TPE", "NRT", "2026-03-13T23:00:00Z", "2026-03-14T03:45:00Z")
    private val back = flight("BR11", "2026-03-16", "NRT", "TPE", "2026-03-16T01:00:00Z", "2026-03-16T05:00:00Z")

    /**
     * The crew stays at NRT between BR12's arrival and BR11's briefing, one zone east of Taipei
     * (UTC+8 to UTC+9). The legal window ends at that briefing, 01:00Z on the 16th. With a now
     * after it, no layover is derived.
     */
    @Test fun layoverBetweenFlightsAwayFromBase() {
        val rows = LayoverDerivation.derive(listOf(out, back), "TPE", PortalPages.timezones)
        val layover = rows.single() as LayoverRow.Layover
        assertEquals("NRT", layover.station)
        assertEquals(1, layover.context.timeZonesCrossed)
        assertEquals(Instant.parse("2026-03-16T01:00:00Z"), layover.context.legalRestWindowUTC.endUTC)
        // Once the next briefing has passed the layover is gone.
        assertTrue(LayoverDerivation.derive(listOf(out, back), "TPE", PortalPages.timezones, Instant.parse("2026-03-17T00:00:00Z")).isEmpty())
    }

    /**
     * A lone outbound away from base gives ImportPending. A missing arrival time, or a destination
     * with no timezone, gives Underivable.
     */
    @Test fun pendingAndUnderivableRows() {
        assertTrue(LayoverDerivation.derive(listOf(out), "TPE", PortalPages.timezones).single() is LayoverRow.ImportPending)
        val noTime = LayoverDerivation.derive(listOf(out.copy(arrUTC = null), back), "TPE", PortalPages.timezones)
        assertEquals(LayoverRow.Underivable("missing arrival time for BR12"), noTime.single())
        val noZone = LayoverDerivation.derive(listOf(out.copy(destIATA = "XYZ"), back), "TPE", PortalPages.timezones)
        assertTrue(noZone.first() is LayoverRow.Underivable)
    }

    /**
     * Habitual sleep of 23:00–07:00 at NRT (UTC+9) lands at 14:00–22:00Z, inside a window that
     * opens at 03:45Z. The caffeine cutoff is 06:00Z, eight hours before that sleep. A one-hour
     * window gives no sleep window and a reason instead.
     */
    @Test fun restPlanSleepsInsideTheLegalWindow() {
        val context = (LayoverDerivation.derive(listOf(out, back), "TPE", PortalPages.timezones).single() as LayoverRow.Layover).context
        val plan = CircadianEngine.plan(HabitualSleep(TimeOfDay(23 * 60), TimeOfDay(7 * 60)), context)
        assertEquals(RestWindow(Instant.parse("2026-03-14T14:00:00Z"), Instant.parse("2026-03-14T22:00:00Z")), plan.sleepWindow)
        assertEquals(Instant.parse("2026-03-14T06:00:00Z"), plan.caffeineCutoffUTC)
        assertEquals(Instant.parse("2026-03-14T19:00:00Z"), plan.lightSeek.startUTC)
        assertNull(plan.noOverlapReason)
        // A rest period too short for sleep gives no window and says why.
        val short = context.copy(legalRestWindowUTC = RestWindow(Instant.parse("2026-03-14T21:30:00Z"), Instant.parse("2026-03-14T22:30:00Z")))
        val none = CircadianEngine.plan(HabitualSleep(TimeOfDay(23 * 60), TimeOfDay(7 * 60)), short)
        assertNull(none.sleepWindow)
        assertEquals("Rest window too short for a usable sleep block.", none.noOverlapReason)
    }

    /**
     * At 10:00Z on the 14th, BR12 has already arrived (03:45Z) and the DAYOFF entry is left out,
     * so only BR11 remains; its route reads departure → destination. At 00:00Z on the 13th both
     * flights lie ahead and come out in time order, even though BR11 is listed first.
     */
    @Test fun nextDutySnapshotSkipsEndedDutiesAndDaysOff() {
        val off = PlanDuty(flightNo = "DO", localDepDate = "2026-03-15", depAirport = "TPE", dutyType = "DAYOFF")
        val snapshot = NextDutySnapshot.build(listOf(back, off, out), Instant.parse("2026-03-14T10:00:00Z"))
        assertEquals(listOf("BR11"), snapshot.duties.map { it.title })
        assertEquals("NRT → TPE", snapshot.duties.single().route)
        assertEquals(listOf("BR12", "BR11"), NextDutySnapshot.build(listOf(back, out), Instant.parse("2026-03-13T00:00:00Z")).duties.map { it.title })
    }
}
