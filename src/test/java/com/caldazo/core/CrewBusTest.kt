/*
 * Tests crew bus parsing, matching and listing on a two-trip page: an out trip at 06:30 serving
 * BR12 and BR0016, and a return trip at 09:10 serving BR11. BusMatcher is given the user's own
 * flights. CrewBusPage.list splits the parsed buses into mine and shown, using a direction filter,
 * a search text and the current time.
 */
package com.caldazo.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CrewBusTest {
    private val page = PortalPages.busPage(
        Triple("06:30", "${CrewBusPage.evaBuilding}>Taoyuan Airport T2", "BR12, BR0016"),
        Triple("09:10", "Taoyuan Airport T2>${CrewBusPage.evaBuilding}", "BR11"),
    )
    /**
     * Departs at 08:30 on the day the tests pass as the bus date, so of the two trips only the
     * 06:30 one, which serves BR12, matches it.
     */
    private val br12 = BusFlight("BR12", "TPE", "2026-03-14T08:30:00", "NRT", "2026-03-14T12:45:00")

    @Test fun pageParsesIntoTrips() {
        val buses = CrewBusPage.parse(page)!!
        assertEquals(listOf("06:30", "09:10"), buses.map { it.time })
        assertEquals(listOf("BR12", "BR0016"), buses[0].flights)
        assertEquals("7", buses[0].carNo)
        assertEquals(listOf("06:30 ${CrewBusPage.evaBuilding}"), buses[0].stops)
        assertNull(CrewBusPage.parse("<html>login</html>"))
    }

    @Test fun matcherFindsTheBusBeforeYourDeparture() {
        val buses = CrewBusPage.parse(page)!!
        val matcher = BusMatcher(listOf(br12))
        assertTrue(matcher.matches(buses[0], "2026-03-14"))
        // The same trip on the following day does not match, because the flight departs on the
        // earlier day.
        assertFalse(matcher.matches(buses[0], "2026-03-15"))
        assertFalse(matcher.matches(buses[1], "2026-03-14"))
        // Number forms match after the airline prefix and leading zeros drop.
        assertTrue(BusMatcher(listOf(br12.copy(flightNo = "BR16"))).matches(buses[0], "2026-03-14"))
    }

    @Test fun listFiltersByDirectionSearchAndTime() {
        val buses = CrewBusPage.parse(page)!!
        val matcher = BusMatcher(listOf(br12))
        val all = CrewBusPage.list(buses, "2026-03-14", "2026-03-14T05:00", matcher, BusFilter.all, "")
        assertEquals(listOf("06:30"), all.mine.map { it.time })
        // total counts both trips, while mine holds only the one matched to the user's flight.
        assertEquals(2, all.total)
        // The toEVA filter keeps only the 09:10 trip, which ends at the company building.
        assertEquals(listOf("09:10"), CrewBusPage.list(buses, "2026-03-14", "2026-03-14T05:00", matcher, BusFilter.toEVA, "").shown.map { it.time })
        // A lower-case search for br11 finds the BR11 trip.
        assertEquals(listOf("09:10"), CrewBusPage.list(buses, "2026-03-14", "2026-03-14T05:00", matcher, BusFilter.all, "br11").shown.map { it.time })
        // A bus more than 30 minutes gone is dropped.
        assertEquals(1, CrewBusPage.list(buses, "2026-03-14", "2026-03-14T07:01", matcher, BusFilter.all, "").total)
    }
}
