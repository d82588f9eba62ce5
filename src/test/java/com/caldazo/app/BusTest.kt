/*
 * Tests the crew bus feature against a fake BusTransport that returns pages built by
 * PortalPages.busPage. busModel puts that model into the app by reflection, so it must run before
 * startApp. The tests cover the sign-in sheet, saving and forgetting the bus password, the bus
 * tab's filter chips and day stepper, and the bus list on a flight's detail.
 */
package com.caldazo.app

import com.caldazo.app.bus.BusAnswer
import com.caldazo.app.bus.BusAttempt
import com.caldazo.app.bus.BusCredential
import com.caldazo.app.bus.BusTransport
import com.caldazo.app.bus.CrewBusModel
import com.caldazo.app.bus.KeystoreBusPasswordStore
import com.caldazo.core.CrewBusPage
import com.caldazo.core.PortalPages
import com.caldazo.stubs.AndroidKeyStoreStub
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BusTest {
    @Before fun keystore() = AndroidKeyStoreStub.register()

    /** The app's crew bus model, reading its pages from [pages] instead of the bus server's WebView. */
    private fun busModel(pages: (String) -> String): CrewBusModel {
        val app = Seed.app
        val transport = object : BusTransport {
            // Each read succeeds with a page, whatever credential is passed; only the date chooses
            // the page.
            override suspend fun read(date: String, credential: BusCredential?) = BusAttempt.Page(pages(date))
        }
        val model = CrewBusModel(app, app.settings, KeystoreBusPasswordStore(app), transport)
        // Replaces the app's private crewBus field, so screens started after this call use this
        // model.
        CaldaZoApp::class.java.getDeclaredField("crewBus").apply { isAccessible = true }.set(app, model)
        return model
    }

    @Test fun signInSheetAnswersTheFlowAndCancelCancels() {
        val model = busModel { "" }
        val screen = startApp(PortalPages.companyID)
        screen.waitFor("Last import")
        // ask suspends until the sheet is answered, so it runs async on Main while the test drives
        // the screen.
        val asked = CoroutineScope(Dispatchers.Main).async { model.signIn.ask(failedBefore = false, forgotSaved = false) }
        screen.waitFor("Sign in")
        screen.type("AB123", 0)
        screen.type("secret", 1)
        screen.click("Sign in")
        screen.waitUntil { asked.isCompleted }
        assertEquals(BusCredential("AB123", "secret"), asked.getCompleted()?.credential)
        val cancelled = CoroutineScope(Dispatchers.Main).async { model.signIn.ask(failedBefore = true, forgotSaved = false) }
        screen.waitFor("Cancel")
        // Clicks the last match of "Cancel" on screen.
        screen.click("Cancel", last = true)
        screen.waitUntil { cancelled.isCompleted }
        // A cancelled sheet yields null instead of a credential.
        assertNull(cancelled.getCompleted())
    }

    @Test fun savedPasswordSurvivesANewStoreAndForgetRemovesIt() {
        val app = Seed.app
        // Each check uses a new store instance, so the password must persist beyond the instance
        // that saved it.
        assertTrue(KeystoreBusPasswordStore(app).save("hunter2"))
        assertEquals("hunter2", KeystoreBusPasswordStore(app).get())
        val screen = startApp(PortalPages.companyID)
        screen.waitFor("Last import")
        screen.click("Admin")
        screen.waitFor("Forget")
        screen.click("Forget")
        assertNull(KeystoreBusPasswordStore(app).get())
    }

    @Test fun tabShowsTheDaysBusesWithChipsAndStepper() {
        // The transport receives this date with its dashes removed, hence the replace below.
        val today = CrewBusPage.day(Instant.now())
        val page = PortalPages.busPage(
            Triple("23:58", "${CrewBusPage.evaBuilding}>Taoyuan Airport T2", "BR12"),
            Triple("23:59", "Taoyuan Airport T2>${CrewBusPage.evaBuilding}", "BR11"),
        )
        // Only today's page has buses; every other day returns an empty page.
        busModel { day -> if (day == today.replace("-", "")) page else PortalPages.busPage() }
        val screen = startApp(PortalPages.companyID)
        screen.waitFor("Last import")
        screen.click("Crew Bus")
        screen.waitFor("23:58")
        // Only 23:58 is awaited before "All" is tapped; 23:59 is awaited after it.
        screen.click("All")
        screen.waitFor("23:59")
        screen.click("To EVA")
        // "To EVA" hides the 23:58 bus, which leaves from the EVA building.
        screen.waitUntil { !screen.has("23:58") }
        screen.click("Next day")
        // The next day's page is empty, so the 23:59 bus disappears.
        screen.waitUntil { !screen.has("23:59") }
    }

    @Test fun flightDetailShowsTheBusBeforeTheFlight() {
        Seed.import()
        // The outbound flight's date, without dashes, so it matches the transport's date argument.
        val flightDay = Seed.date(Seed.out.day).replace("-", "")
        busModel { day ->
            if (day == flightDay) PortalPages.busPage(Triple("02:00", "${CrewBusPage.evaBuilding}>Taoyuan Airport T2", "BR12"),
                Triple("11:00", "${CrewBusPage.evaBuilding}>Taoyuan Airport T2", "BR12")) else PortalPages.busPage()
        }
        val screen = startApp(PortalPages.companyID)
        screen.waitFor("BR12")
        screen.click("Detail")
        screen.waitFor("Show crew bus")
        screen.click("Show crew bus")
        screen.waitFor("02:00")
        // The 11:00 bus leaves after the 08:30 departure, outside the flight's window.
        assertTrue(!screen.has("11:00"))
    }
}
